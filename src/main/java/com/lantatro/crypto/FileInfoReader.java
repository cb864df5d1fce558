package com.lantatro.crypto;

import com.lantatro.document.DocumentException;
import com.lantatro.document.EncryptedDocument;
import com.lantatro.util.Logger;

/**
 * Every public method opens the document at srcPath, reads from it, and clears it in finally, so
 * the document is released on every return path. A DocumentException yields its own code, and any
 * other exception is logged and yields -1.
 */
public class FileInfoReader {

	// 정보 구역 번호 : 1030 -> MAC, 1040 -> DAC, 1050 -> RUI
	Logger logger = Logger.getInstance();

	/**
	 * 반출된 암호화 문서일 경우에는 0, 그렇지 않으면 1, 사고문서일 경우에는 2, 에러난 경우에는 -1
	 * @param String : 반출된 암호화문서가 있는 파일경로
	 * @return int : 반출 0, 일반 1, 사고 2
	 */
	public int detectDacType(String srcPath){
		// Declared outside the try so that finally can clear a document even when a read after
		// opening fails.
		EncryptedDocument encFile = null;
		
		try{
			encFile = new EncryptedDocument(srcPath);

			// Any 1030 entry decides the result as 0 before DAC entries are looked at.
			if ( encFile.countInfos( 1030 ) > 0 ){
				return 0;
			}else{
				int dacCount = encFile.countInfos( 1040 );
				if (dacCount > 0 ){
					for ( int i=0; i < dacCount; i++ ){
						String dacType = encFile.getStringAt( i, "DAC_TYPE", 1040 );
						// The first DAC entry of type "2" or "7" makes the whole document 2,
						// whatever the other entries hold.
						if ( "2".equals(dacType) || "7".equals(dacType) ) return 2;
					}
					return 1;
				}else{
					// A document with neither 1030 nor 1040 entries returns -1, the same value as
					// an unexpected exception.
					return -1;
				}
			}
		}catch ( DocumentException e ) {
			// The exception's code is returned in place of a result, so callers must know which
			// codes it can take.
			return e.getCode();
		}catch (Exception e){
			logger.logException(e);
			return -1;
		}finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}
	
	/**
	 * 암호화 문서의 SFI 정보를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : SFI 정보를 가져올 용도의 카피용 버퍼
	 * @return int : 가져오기에 성공하면 0, 아니면 에러코드 반환
	 */
	public int readSfiInfo(String srcPath, byte[] sfiInfo) {
		EncryptedDocument encFile = null;
		byte[] info = null;
		try {
			encFile = new EncryptedDocument( srcPath );

			//생성시간
			info = encFile.getString( "CREATE_TIME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 0, info.length );
			
			//생성 경로
			info = encFile.getString( "CREATE_PATH" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 16, info.length );
			
			//작성자 ID
			info = encFile.getString( "WRITER_ID" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276, info.length );			
			
			//작성자 이름
			info = encFile.getString( "WRITER_NAME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276+20, info.length );
			
			//작성자 소속 명칭
			info = encFile.getString( "WRITER_GROUP_NAME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276+20+50, info.length );
			
			return 0;
			
		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}

	/**
	 * 암호화 문서의 DAC 수를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @return int : DAC 수, 에러일 경우 에러코드
	 */
	public int getDacCount(String srcPath)
	{
		EncryptedDocument encFile = null;

		try {
			encFile = new EncryptedDocument( srcPath );

			return encFile.countInfos( 1040 );

		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}
	
	/**
	 * 암호화 문서의 RUI 수를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @return int : RUI 수, 에러일 경우 에러코드
	 */
	public int getRuiCount(String srcPath)
	{
		EncryptedDocument encFile = null;

		try {
			encFile = new EncryptedDocument( srcPath );

			return encFile.countInfos( 1050 );

		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}

	/**
	 * 암호화 문서의 유포제한 정보를 가져오는 함수 (유포제한 범주명)
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : MAC 정보를 가져올 용도의 카피용 버퍼
	 * @return int : MAC 정보를 가져오기에 성공하면 0, 아니면 에러코드를 반환
	 */
	public int readMacCategoryName(String srcPath, byte[] macInfo) {
		EncryptedDocument encFile = null;
		byte[] info = null;
		try {
			encFile = new EncryptedDocument( srcPath );

			//범주명
			info = encFile.getStringAt( 0 , "MAC_CATEGORY_NAME", 1030).getBytes();		
			System.arraycopy( info, 0, macInfo, 0, info.length );
			
			return 0;
			
		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}

	/**
	 * 암호화 문서의 RUI 정보를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : RUI 정보를 가져올 용도의 카피용 버퍼
	 * @return int : 성공하면 0, RUI 정보가 없으면 RUI 수, 아니면 에러코드
	 */
	public int readRuiInfo(String srcPath, byte[] ruiInfo) {
		EncryptedDocument encFile = null;
		byte[] info = null;
		try {
			encFile = new EncryptedDocument( srcPath );

			// Each recipient takes a 145-byte record at i*145. Within it: id at 0, name at 20,
			// group at 70, expire flag at 120, read count at 121, print count at 125 and last read
			// time at 129. For example, recipient 2 starts at 290, and its name starts at 310.
			// ruiInfo must hold at least ruiCount*145 bytes.
			int ruiCount = encFile.countInfos( 1050 );
			if ( ruiCount > 0){
				for ( int i=0; i < ruiCount; i++ ){
					//recipent's id
					info = encFile.getStringAt( i, "RUI_USER_ID", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145, info.length );

					//recipent's name
					info = encFile.getStringAt( i, "RUI_USER_NAME", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145 + 20, info.length );

					//group's name
					info = encFile.getStringAt( i, "RUI_GROUP_NAME", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145 + 20 + 50, info.length );

					//expire flag
					info = encFile.getStringAt( i, "RUI_EXPIRE_FLAG", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145 + 20 + 50 + 50, info.length );

					//read number
					info = encFile.getStringAt( i, "RUI_READ_NUM", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145 + 20 + 50 +50 +1, info.length );

					//print number
					info = encFile.getStringAt( i, "RUI_PRINT_NUM", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145 + 20 + 50 + 50 +1 + 4, info.length );

					//read last time
					info = encFile.getStringAt( i, "RUI_RECENT_READ_TIME", 1050).getBytes();
					System.arraycopy( info, 0, ruiInfo, i*145 + 20 + 50 +50 +1 + 4 + 4, info.length );
				}
			}else{
				//수신자가 없는 경우
				return ruiCount;
			}

			return 0;
		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}
	
	/**
	 * 암호화 문서의 SFI 정보 전부를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : SFI 전체 정보를 가져올 용도의 카피용 버퍼
	 * @return int : 가져오기에 성공하면 0, 아니면 에러코드 반환
	 */
	public int readSfiFullInfo(String srcPath, byte[] sfiInfo) {
		EncryptedDocument encFile = null;
		byte[] info = null;
		try {
			encFile = new EncryptedDocument( srcPath );
			
			//생성시간
			info = encFile.getString( "CREATE_TIME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 0, info.length );
			
			//생성 경로
			info = encFile.getString( "CREATE_PATH" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 16, info.length );
			
			//작성자 ID
			info = encFile.getString( "WRITER_ID" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276, info.length );
			
			//작성자 이름
			info = encFile.getString( "WRITER_NAME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276+20, info.length );
			
			//작성자 소속 명칭
			info = encFile.getString( "WRITER_GROUP_NAME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276+20+50, info.length );			
			
			//생성위치
			info = encFile.getString( "CREATE_PLACE" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276+20+50+50, info.length );
		
			//작성자 그룹경로
			info = encFile.getString( "WRITER_GROUP_HIERARCHY" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 276+20+50+50+20, info.length );
			
			//암호화타입
			info = encFile.getString( "ENC_TYPE" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 1440 , info.length );
			
			//서버 아이디
			info = encFile.getString( "SERVER_ID" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 1441 , info.length );
			
			//서버 이름
			info = encFile.getString( "SERVER_NAME" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 1441+20 , info.length );
					
			//문서구분
			info = encFile.getString( "DOCUMENT_TYPE" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 1441+20+50 , info.length );
					
			//문서등급
			info = encFile.getString( "DOCUMENT_GRADE" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 1441+20+50+128 , info.length );
					
			//추가정보
			info = encFile.getString( "EXTRA_INFO" ).getBytes();
			System.arraycopy( info, 0, sfiInfo, 1441+20+50+128+128 , info.length );
			
		return 0;
			
		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}

	/**
	 * 암호화 문서의 유포제한 정보를 가져오는 함수 (유포제한 범주 및 범주명)
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : MAC 정보를 가져올 용도의 카피용 버퍼
	 * @return int : MAC 정보를 가져오기에 성공하면 0, 아니면 에러코드를 반환
	 */
	public int readMacInfo(String srcPath, byte[] macInfo) {
		EncryptedDocument encFile = null;
		byte[] info = null;
		try {
			encFile = new EncryptedDocument( srcPath );

			//범주
			info = encFile.getStringAt( 0 , "MAC_CATEGORY", 1030).getBytes();
			System.arraycopy( info, 0, macInfo, 0, info.length );
			
			//범주명
			info = encFile.getStringAt( 0 , "MAC_CATEGORY_NAME", 1030).getBytes();		
			System.arraycopy( info, 0, macInfo, 20, info.length );
			
			return 0;
			
		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}
	
	/**
	 * 암호화 문서의 DAC 정보를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : DAC 정보를 가져올 용도의 카피용 버퍼
	 * @return int : DAC 정보를 가져오기에 성공하면 0, 아니면 에러코드를 반환
	 */
	public int readDacInfo(String srcPath, byte[] dacInfo) {
		EncryptedDocument encFile = null;
		byte[] info = null;
		try {
			encFile = new EncryptedDocument( srcPath );

			// Each DAC entry takes a 4200-byte record at i*4200. Offsets are type at 0, type id at
			// 1, type name at 21, read at 71, read limit at 72, edit at 76, decrypt at 77, SOM at
			// 78, print at 79, print limit at 80, marking at 84, expire date at 85, auto destroy
			// at 101, change auth at 102, class id at 103, group id at 1127, include list at 2151
			// and exclude list at 3175. dacInfo must hold at least dacCount*4200 bytes.
			int dacCount = encFile.countInfos( 1040 );
			if ( dacCount > 0){
				for ( int i=0; i < dacCount; i++ ){					
					//DAC type
					info = encFile.getStringAt( i, "DAC_TYPE", 1040).getBytes();				
					System.arraycopy( info, 0, dacInfo, i*4200, info.length );
					
					//DAC Type ID
					info = encFile.getStringAt( i, "DAC_TYPE_ID", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1, info.length );
					
					//DAC Type Name
					info = encFile.getStringAt( i, "DAC_TYPE_NAME", 1040).getBytes();			
					System.arraycopy( info, 0, dacInfo, i*4200+1+20, info.length );
					
					//DAC Read
					info = encFile.getStringAt( i, "DAC_READ", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50, info.length );
		
					//DAC Read Num Limit
					info = encFile.getStringAt( i, "DAC_READ_NUM_LIMIT", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1, info.length );
					
					//DAC Edit
					info = encFile.getStringAt( i, "DAC_EDIT", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4, info.length );
					
					//DAC Decrypt
					info = encFile.getStringAt( i, "DAC_DECRYPT", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1, info.length );
					
					//DAC SOM
					info = encFile.getStringAt( i, "DAC_SOM", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1, info.length );
					
					//DAC Print
					info = encFile.getStringAt( i, "DAC_PRINT", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1, info.length );
					
					//DAC Print Num Limit
					info = encFile.getStringAt( i, "DAC_PRINT_NUM_LIMIT", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1, info.length );
					
					//DAC Print Marking
					info = encFile.getStringAt( i, "DAC_PRINT_MARKING", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4, info.length );
					
					//DAC Expire Date
					info = encFile.getStringAt( i, "DAC_EXPIRE_DATE", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1, info.length );
					
					//DAC Auto Destroy
					info = encFile.getStringAt( i, "DAC_AUTO_DESTROY", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16, info.length );
					
					//DAC Change Auth
					info = encFile.getStringAt( i, "DAC_CHANGE_AUTH", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16+1, info.length );
								
					//DAC Grade Access Class ID
					info = encFile.getStringAt( i, "DAC_GRADE_ACCESS_CLASS_ID", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16+1+1, info.length );								
					
					//DAC Grade Access Group ID
					info = encFile.getStringAt( i, "DAC_GRADE_ACCESS_GROUP_ID", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16+1+1+1024, info.length );
					
					//DAC Grade Access User Id Include
					info = encFile.getStringAt( i, "DAC_GRADE_ACCESS_USER_ID_INCLUDE", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16+1+1+1024+1024, info.length );
					
					//DAC Grade Access User Id Exclude
					info = encFile.getStringAt( i, "DAC_GRADE_ACCESS_USER_ID_EXCLUDE", 1040).getBytes();
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16+1+1+1024+1024+1024, info.length );
				
					//DAC Grade Access Sub Group
					info = encFile.getStringAt( i, "DAC_SUBGROUP_EXCLUDE", 1040).getBytes();
					// This field starts at offset 4199, one byte before the next record begins at
					// (i+1)*4200.
					System.arraycopy( info, 0, dacInfo, i*4200+1+20+50+1+4+1+1+1+1+4+1+16+1+1+1024+1024+1024+1024, info.length );
				}
			}else{
				//DAC 정보가 없는경우
				return dacCount;
			}

			return 0;
			
			
		} catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally {
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}
	
	/**
	 * 암호화 문서의 DAC타입(일반/사고)과 DAC 타입 아이디를 가져오는 함수
	 * @param String : 암호화문서가 있는 파일경로
	 * @param byte[] : DAC 타입과 아이디 정보를 가져오기 위한 카피용 버퍼
	 * @return int : 반출문서/일반 문서 : 0, 사고 문서 : 1, DAC 정보가 없거나 에러일 경우 -1 또는 에러코드
	 */
	public int readDacTypeAndId(String srcPath, byte[] output) {
		EncryptedDocument encFile = null;

		try{
			encFile = new EncryptedDocument(srcPath);
		
			if ( encFile.countInfos( 1030 ) > 0 ){
				return 0;
			}else{
				int dacCount = encFile.countInfos( 1040 );
				if (dacCount > 0 ){
					for ( int i=0; i < dacCount; i++ ){
						String tDacType = encFile.getStringAt( i, "DAC_TYPE", 1040 );
						if ( "2".equals( tDacType ) || "7".equals( tDacType ) ){
							String dacTypeID = encFile.getStringAt( i, "DAC_TYPE_ID", 1040 );
							// Type and id are joined before copying. For example, type "7" with id
							// "AB" gives the three bytes "7AB".
							byte[] _output = new StringBuffer().append(tDacType).append(dacTypeID).toString().getBytes();
							// Type at output[0] and id from output[1], as in readDacInfo's record.
							System.arraycopy( _output, 0, output, 0, _output.length);
							return 1;
						}
					}
					return 0;
				}else{
					return -1;
				}
			}

		}catch ( DocumentException e ) {
			return e.getCode();
		} catch (Exception e){
			logger.logException(e);
			return -1;
		} finally{
			//문서 리소스 클리어
			if ( encFile != null ) {
				encFile.clear( );
				encFile = null;
			}
		}
	}

}
