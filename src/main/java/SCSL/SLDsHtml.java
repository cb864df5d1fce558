/*
 * Wraps one HtmlEncoder per instance and forwards createEncHtml calls, passing key file, ID,
 * source and intro strings unchanged.
 */
package SCSL;

import com.lantatro.crypto.HtmlEncoder;

public class SLDsHtml
{
	private HtmlEncoder htmlCreator = null;
	
	public SLDsHtml()
	{
		htmlCreator = new HtmlEncoder();

		

	}
	
	
	public String CreateEncHTML(String keyFileName, String id, String srcStream, String introStream){
		return htmlCreator.createEncHtml(keyFileName, id, srcStream, introStream);
	}
};
