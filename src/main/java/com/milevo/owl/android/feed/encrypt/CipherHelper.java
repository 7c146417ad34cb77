package com.milevo.owl.android.feed.encrypt;

public class CipherHelper {

    /**
     * 입력된 데이터를 AES Key 데이터를 이용하여 암호화합니다.
     *
     * @param jsonData 암호화할 데이터
     * @param aesKey AES 키 데이터
     * @param iv 초기화 벡터 데이터
     * @param compressed_flag 압축 유/무
     *
     * @return AES 로 암호화 된 Base64 문자열, 실패 시 null
     */
    public static String encrypt(String jsonData, byte[] aesKey, byte[] iv, Boolean compressed_flag) {
        // Stays null unless every step succeeds. Any exception, including a null compressed_flag
        // failing to unbox, gives null.
        String returnData = null;

        try {
            // 1. Deflate compress JSON String
            byte[] compressed;
            // getBytes uses the platform default charset in both branches.
            if(compressed_flag){
                 compressed = Deflate.compress(jsonData.getBytes());
            }else{
                compressed = jsonData.getBytes();
            }


            // 2. Encrypt with AES, result is Base64 String
            returnData = AESCipher.encryptWithBase64(compressed, aesKey, iv);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnData;
    }
}
