package landemex.com.messagecenter.Utils;

import org.apache.commons.codec.digest.DigestUtils;

public class SHA1 {

    // lowercase hex SHA-1 of the string's UTF-8 bytes
    public static String ENCODE(String text) {
        return DigestUtils.sha1Hex(text);
    }
}
