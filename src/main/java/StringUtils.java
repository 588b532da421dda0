/**
 * Helpers for the last segment of a slash-separated path, a dotted extension, a
 * character-by-character rename and a Base64 encoder. isFilePath builds on fileName, and the other
 * helpers stand alone.
 */
public final class StringUtils {
    
    /**
     * The part after the last '/'.
     */
    public static String fileName(String path) {
        path=App.nonNull(path);
        // With no '/', lastIndexOf gives -1 and the +1 makes it 0, so the whole path is returned;
        // "c/sub/" gives "", which is what makes isFilePath false for a folder.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * From the last '.', "" when there is none.
     */
    public static String extension(String name) {
        int i=name.lastIndexOf('.');
        // The dot is kept and only the last one counts: "a.tar.gz" gives ".gz".
        return (i == -1) ? "" : name.substring(i);
    }

    /**
     * True when the path ends in a file name, not in a folder.
     */
    public static boolean isFilePath(String path) {
        return fileName(path).length() > 0;
    }

    /**
     * Characters not allowed in a file name become '_'.
     */
    public static String safeName(String s) {
        StringBuffer sb=new StringBuffer(s.length());
        for (int i=0; i < s.length(); i++) {
            char c=s.charAt(i);
            // Each character in the quoted set is replaced one for one, so the length never
            // changes: "a:b?" becomes "a_b_".
            sb.append(("\\/:*?\"<>|".indexOf(c) == -1) ? c : '_');
        }
        return sb.toString();
    }

    public static char[] base64Encode(byte[] data, int off, int len) {
        String digits="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Every started group of three bytes gives four characters: len 5 gives (7/3)*4 = 8.
        char[] out=new char[(len + 2) / 3 * 4];
        for (int i=0, j=0; i < len; i+=3, j+=4) {
            // Up to three bytes are packed into a 24-bit number. A missing second or third byte
            // stays zero, and its output positions become '='. For len 5, the last group has two
            // bytes and ends in one '='.
            int n=(data[off + i] & 0xff) << 16;
            if (i + 1 < len) n|=(data[off + i + 1] & 0xff) << 8;
            if (i + 2 < len) n|=data[off + i + 2] & 0xff;
            out[j]=digits.charAt(n >> 18);
            out[j + 1]=digits.charAt((n >> 12) & 63);
            out[j + 2]=(i + 1 < len) ? digits.charAt((n >> 6) & 63) : '=';
            out[j + 3]=(i + 2 < len) ? digits.charAt(n & 63) : '=';
        }
        return out;
    }
}
