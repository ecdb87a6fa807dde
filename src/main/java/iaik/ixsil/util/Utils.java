package iaik.ixsil.util;

import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Base64InputStream;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;

/**
 * General utilities that are somehow related to IXSIL can be found 
 * in this file.
 *
 */

public class Utils {

    /** 
     * Returns a new byte array containing the base64 encoding of
     * <code>plainData</code>, with all carriage return characters removed.
     *
     * @exception UtilsException (wrapped exception): 
     * - If base64 encoding fails.
     *
     */
    public static byte[] base64Encode(byte[] plainData) throws UtilsException {
        // The null check sits outside the try, so a null argument raises
        // IXSILIllegalArgumentException instead of being wrapped in UtilsException.
        checkArgForNull(plainData, "plainData");
        try {
            String base64EncodedData =  new String(Util.Base64Encode(plainData));
            StringBuffer encodedData = new StringBuffer(base64EncodedData.length());
            for (int j=0; j<base64EncodedData.length(); j++) {
                char actChar = base64EncodedData.charAt(j);
                // Only carriage returns are dropped; any line feeds in the encoder's output stay.
                if (actChar != '\r') { // remove all \r
                    encodedData.append(actChar);
                }
            }
            return encodedData.toString().getBytes();
        } catch (Exception e) {
            throw new UtilsException("Utils.01", e);
        }
    }


    /**
    * Returns a Name instance obtained by parsing the trimmed 
    * <code>xMLSignatureDNameString</code> as an RFC 2253 distinguished name.
    *
    * @return Name obtained by parsing <code>xMLSignatureDNameString</code>
    *
    * @exception RFC2253NameParserException:  
    *   - If <code>xMLSignatureDNameString</code> cannot be parsed
    */
    public static Name xMLSignatureDNameString2Name(String xMLSignatureDNameString)
    throws RFC2253NameParserException {
        // A null argument fails here with a NullPointerException. Trimming keeps surrounding
        // blanks out of the first and last attribute values.
        xMLSignatureDNameString = xMLSignatureDNameString.trim();
        return new RFC2253NameParser(xMLSignatureDNameString).parse();
    } 



    /**
    * Returns a String containing the distinguished name in the format
    * used by XML-Signature.<br>
    * Escaped hex sequences of the RFC 2253 string not starting with '0', '1' 
    * or '2' are decoded as UTF-8 characters; escaped hex sequences starting 
    * with '0', '1' or '2' are kept as they are. A trailing escaped space 
    * '\ ' is translated into '\20'.
    *
    * @return distinguished name in format defined in XMLSignature
    */
    public static String name2XMLSignatureDNameString(Name name) {
        try {
            String rfcCompliantName = name.getRFC2253String();
            StringBuffer buffer = new StringBuffer(rfcCompliantName.length());
            for (int i=0; i<rfcCompliantName.length(); i++) {
                // Escaped special characters such as '\,' or '\+' fail isLetterOrDigit. They take
                // the plain branch, so backslash and character are copied one at a time. A
                // backslash as the last character makes charAt(i+1) throw, which is wrapped below.
                if ((rfcCompliantName.charAt(i) == '\\') && Character.isLetterOrDigit(rfcCompliantName.charAt(i+1))) {
                    // A first hex digit of '0', '1' or '2' means a byte value from 0x00 to 0x2F.
                    // Those bytes stay escaped. All other pairs are decoded, e.g. "\C3\A4" becomes
                    // the single character U+00E4.
                    if ((rfcCompliantName.charAt(i+1) != '0') && (rfcCompliantName.charAt(i+1) != '1') && (rfcCompliantName.charAt(i+1) != '2')) {
                        // we deal with a UTF-8 character 
                        // collect all successive escaped hex pairs not beginning with '0', '1' or '2',
                        // translate them into a byte array and decode it as UTF-8
                        StringBuffer byteSequencesHex = new StringBuffer();
                        // Consecutive pairs must be decoded together, because one UTF-8 character
                        // can span several escaped bytes.
                        while ((rfcCompliantName.charAt(i) == '\\') && Character.isLetterOrDigit(rfcCompliantName.charAt(i+1))) { 
                            if ((rfcCompliantName.charAt(i+1) == '0') || (rfcCompliantName.charAt(i+1) == '1') || (rfcCompliantName.charAt(i+1) == '2')) {
                                break;
                            } else {
                                // Each escaped pair takes three characters: the backslash and two
                                // hex digits.
                                byteSequencesHex.append(rfcCompliantName.substring(i, i+3));
                                i += 3;
                                // Stops at the end of the string so the loop condition never reads
                                // past it.
                                if (i>=rfcCompliantName.length()) {
                                    break;
                                }
                            }
                        }
                        // Steps back one, because the for loop's i++ would otherwise skip the
                        // character after the last consumed pair.
                        i -= 1;
                        buffer.append(UTF8String.getStringFromUTF8Encoding(Util.toByteArray(byteSequencesHex.toString())));
                    } else { // byte escaped in form of '\' followed by two hex digits
                        buffer.append(rfcCompliantName.substring(i, i+3));
                        // Together with the loop's i++, this skips the two hex digits just copied.
                        i += 2;
                    }
                } else {
                    buffer.append(rfcCompliantName.charAt(i));
                }
            }
            String xMLSignatureName = buffer.toString();
            // A trailing space escaped as '\ ' is rewritten in hex form, e.g. "CN=a\ " becomes
            // "CN=a\20".
            if (xMLSignatureName.endsWith("\\ ")) {
                xMLSignatureName = xMLSignatureName.substring(0, xMLSignatureName.length()-2) + "\\20";
            }
            return xMLSignatureName;
        } catch (Exception e) {
            // Every failure, including index errors, becomes an unchecked exception, so callers
            // declare nothing.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
        
    }
  

    /** 
     * Returns a new byte array containing the base64 decoded 
     * <code>encodedData</code>.
     *
     * @exception UtilsException (wrapped exception): 
     * - If base64 decoding fails.
     *
     */
    public static byte[] base64Decode(byte[] encodedData) throws UtilsException {
        // There is no null check; a null argument fails inside the try and comes out as
        // UtilsException.
        try {
            Base64InputStream base64EncodedInputStream = new Base64InputStream(new ByteArrayInputStream(encodedData),true);
            ByteArrayOutputStream decodedDataOutputStream = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[1024];
            int nrOfReadBytes = 0;
                
            // For a non-empty buffer, read returns at least one byte or -1, so "> 0" ends the loop
            // only at end of stream.
            while ((nrOfReadBytes = base64EncodedInputStream.read(readBuffer)) > 0) {
                decodedDataOutputStream.write(readBuffer, 0, nrOfReadBytes);
            }

            return decodedDataOutputStream.toByteArray();
        } catch (Exception e) {
            throw new UtilsException("Utils.02", e);
        }
    }


    /**
     * Returns a byte array which contains the data read from
     * <code>inputStream</code>.
     *
     * @exception UtilsException (wrapped exception): 
     * - If reading from inputStream fails.
     * 
     * @exception IXSILIllegalArgumentException:
     * - If <code>inputStream</code> is <code>null</code>. 
     */
    public static byte[] readFromInputStream(InputStream inputStream) throws UtilsException {
        // The stream is read to its end but never closed; the caller keeps ownership of it.
        checkArgForNull(inputStream, "inputStream");
        try {
            byte[] readBuffer = new byte[500];
            int nrOfReadBytes = 0;
            ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream();
            do {
                nrOfReadBytes = inputStream.read(readBuffer);
                // A read of zero bytes writes nothing and the loop continues; only -1 ends it.
                if (nrOfReadBytes > 0) {
                    resultOutputStream.write(readBuffer, 0, nrOfReadBytes);
                }
            } while (nrOfReadBytes != -1);
            return resultOutputStream.toByteArray();
        } catch (Exception e) {
            throw new UtilsException("Utils.03", e);
        }
    }


    /**
     * Returns a char array which contains the data read from
     * <code>reader</code>.
     *
     * @exception UtilsException (wrapped exception): 
     * - If reading from reader fails.
     * 
     * @exception IXSILIllegalArgumentException:
     * - If <code>reader</code> is <code>null</code>. 
     */
    public static char[] readFromReader(Reader reader) throws UtilsException {
        // The reader is read to its end but never closed; the caller keeps ownership of it.
        checkArgForNull(reader, "reader");
        try {
            char[] readBuffer = new char[500];
            int nrOfReadChars = 0;
            CharArrayWriter resultWriter = new CharArrayWriter();
            do {
                nrOfReadChars = reader.read(readBuffer);
                if (nrOfReadChars != -1) {
                    resultWriter.write(readBuffer, 0, nrOfReadChars);
                }
            } while (nrOfReadChars != -1);
            return resultWriter.toCharArray();
        } catch (Exception e) {
            throw new UtilsException("Utils.04", e);
        }
    }


    /**
     * Returns a String containing <code>candidateStr</code> with every 
     * occurrence of <code>searchStr</code> substituted by 
     * <code>replaceStr</code>.
     *
     * @exception:
     * IXSILIllegalArgumentException: 
     * - If <code>candidateStr</code>, <code>searchStr</code> or 
     *   <code>replaceStr</code> is <code>null</code>.
     * 
     */
    public static String searchReplace(String candidateStr,  String searchStr,  String replaceStr) {
        checkArgForNull(candidateStr, "candidateStr");
        checkArgForNull(searchStr, "searchStr");
        checkArgForNull(replaceStr, "replaceStr");
        int searchIndex = 0;
        StringBuffer resultBuffer = new StringBuffer(candidateStr);
        boolean substitute = true;
        do {
            searchIndex = resultBuffer.toString().indexOf(searchStr, searchIndex);
            if (searchIndex != -1) {
                resultBuffer.replace(searchIndex, searchIndex+searchStr.length(), replaceStr);
                // The search skips past the inserted text, so a replacement that contains
                // searchStr is not matched again. Example: ("aa", "a", "ab") gives "abab".
                searchIndex += replaceStr.length();
            } else {
                substitute = false;
            }
        } while (substitute);
        return resultBuffer.toString();
    } 
    

    /**
     * Returns a String representing the path constructed by appending 
     * <code>candidatePath</code> to the parent of <code>basePath</code>,
     * using <code>separator</code> as path separator. If 
     * <code>candidatePath</code> is absolute, it is returned unchanged.
     * Occurrences of '.' + separator are removed and occurrences of
     * '..' + separator as well as a trailing separator + '..' are resolved
     * against the preceding path segment.
     * 
     * @exception UtilsException:
     * - If a '.' + separator or '..' + separator sequence occurs at a position 
     *   where it cannot be resolved.
     *
     * @exception IXSILIllegalArgumentException:
     * - If <code>basePath</code> or <code>candidatePath</code> is 
     * <code>null</code>.
     */
    public static String absolutizePath(String basePath,  String candidatePath,  char separator) throws UtilsException {
        checkArgForNull(basePath, "basePath");
        checkArgForNull(candidatePath, "candidatePath");
        // Absoluteness is judged by the platform's File rules, not by the separator argument.
        File candidatePathFile = new File(candidatePath);
        if (candidatePathFile.isAbsolute()) {
            return candidatePath;
        } else {
            StringBuffer resultBuffer = new StringBuffer();
            int lastFileSeparatorOccurrence = basePath.lastIndexOf(separator);
            // With no separator in basePath, -1 becomes 0, so nothing of basePath is kept.
            // Example: base "a/b/doc.xml" and candidate "../c.xml" give "a/b/../c.xml" here and
            // "a/c.xml" at the end.
            lastFileSeparatorOccurrence += 1;
            if (lastFileSeparatorOccurrence != -1) {
                resultBuffer.append(basePath.substring(0, lastFileSeparatorOccurrence));
            }
            resultBuffer.append(candidatePath);
            String absolutePath = resultBuffer.toString();
            int startSearchPos = 0;
            // first handle './'
            String currDirMarker = new StringBuffer().append(".").append(new Character(separator).toString()).toString();
            int indexOfCurrDirMarker;
            while ((indexOfCurrDirMarker=absolutePath.indexOf(currDirMarker, startSearchPos)) != -1) {
                // Indices come from absolutePath but deletions hit resultBuffer, so both must hold
                // the same text after every change.
                if (indexOfCurrDirMarker == 0) { // absolutePath begins with ./
                    resultBuffer.delete(indexOfCurrDirMarker, indexOfCurrDirMarker+currDirMarker.length());
                    // The text shifted left, so the search restarts at the same index.
                    startSearchPos = indexOfCurrDirMarker; 
                    absolutePath = resultBuffer.toString();
                } else { // absolutePath does not begin with ./
                    // A '.' before "./" means it belongs to "../", which is left for the second
                    // pass.
                    if (absolutePath.charAt(indexOfCurrDirMarker-1) == '.') { // ./ belongs to ../ -> ignore
                        startSearchPos = indexOfCurrDirMarker+currDirMarker.length();
                    } else {
                        if (absolutePath.charAt(indexOfCurrDirMarker-1) == separator) { // ./ occurs within the middle of the path
                            resultBuffer.delete(indexOfCurrDirMarker, indexOfCurrDirMarker+currDirMarker.length());
                            startSearchPos = indexOfCurrDirMarker;
                            absolutePath = resultBuffer.toString();
                        } else { // not allowed sequence
                            Object[] args = {absolutePath};
                            throw new UtilsException("Utils.05", args);
                        }
                    }
                }
            }

            // now handle '../'
            String parentDirMarker = new StringBuffer().append(".").append(currDirMarker).toString();
            startSearchPos = 0;
            int indexOfParentDirMarker;
            // startSearchPos stays 0, so chained markers resolve one at a time: "a/b/c/../../d"
            // becomes "a/b/../d", then "a/d".
            while ((indexOfParentDirMarker=absolutePath.indexOf(parentDirMarker, startSearchPos)) != -1) {
                int endOfParentDirMarker = indexOfParentDirMarker+parentDirMarker.length()-1;
                // A "../" at index 0 or 1, or one not preceded by a separator, has no segment to
                // remove, e.g. "../a".
                if ((indexOfParentDirMarker >= 2) && (absolutePath.charAt(indexOfParentDirMarker-1) == separator)) { // ../
                    // search for the previous separator
                    int lastPreviousFileSeparator = absolutePath.substring(0, indexOfParentDirMarker-1).lastIndexOf(separator)+1;
                    if (lastPreviousFileSeparator == -1) {
                        lastPreviousFileSeparator = 0;
                    }
                    // remove the previous path segment together with '../'
                    resultBuffer.delete(lastPreviousFileSeparator, endOfParentDirMarker+1);
                    absolutePath = resultBuffer.toString();
                } else { 
                    Object[] args = {absolutePath};
                    throw new UtilsException("Utils.05", args);
                }
                absolutePath = resultBuffer.toString();
            }

            // handle '/..' at the end of the path
            String fileSeparatorParentFileMarker = new StringBuffer().append(new Character(separator).toString()).append("..").toString();
            // Example: "a/b/.." loses "/b/.." and becomes "a", with no trailing separator; "b/.."
            // becomes "".
            if (absolutePath.endsWith(fileSeparatorParentFileMarker)) {
                int lastPos = absolutePath.length();
                int beginOfParentDirMarker = lastPos-fileSeparatorParentFileMarker.length();
                // no previous path segment to remove
                if (beginOfParentDirMarker == 0) {
                    Object[] args = {absolutePath};
                    throw new UtilsException("Utils.05", args); 
                }
                int lastPreviousFileSeparator = absolutePath.substring(0, beginOfParentDirMarker).lastIndexOf(separator);
                if (lastPreviousFileSeparator == -1) {
                    lastPreviousFileSeparator = 0;
                }
                resultBuffer.delete(lastPreviousFileSeparator, lastPos);
                absolutePath = resultBuffer.toString();
            }

            return absolutePath;
        }
    }


    /**
     * Returns a <code>String</code> following the input that
     * <code>candidatePath</code> is a path name separated by
     * <code>File.separatorChar</code>, with every
     * <code>File.separatorChar</code> replaced by '/'.
     * (e.g. passing <code>candidatePath=C:\a\b\C\d\e.txt</code> in 
     * combination with <code>File.separatorChar=\</code>
     * would return <code>C:/a/b/C/d/e.txt</code>). 
     *
     * @throws IXSILIllegalArgumentException:
     * - If <code>candidatePath</code> is <code>null</code>.
     */
    public static String normalizePathSeparator(String candidatePath) {
        checkArgForNull(candidatePath, "candidatePath");
        // On '/' platforms the input is returned as is, so any backslashes are kept.
        if (File.separatorChar != '/') {
            StringBuffer resultBuffer = new StringBuffer(candidatePath);
            int startSearchPos = 0;
            int sepPos;
            // Searches the unchanged input while writing to the buffer. Both have the same length,
            // so the indices match.
            while ((sepPos=candidatePath.indexOf(File.separatorChar, startSearchPos)) != -1) {
                resultBuffer.setCharAt(sepPos, '/');
                startSearchPos = sepPos + 1;
            }
            return resultBuffer.toString();
        } else {
            return candidatePath;
        }
    }


    /** 
     * Returns a string that contains all the bytes in hexadecimal notation
     * separated by white space. After every tenth byte an 
     * IXSILConstants.NL_ is appended. 
     */
    public static String byteArrayToString(byte[] byteArray) {
        // A null array yields an empty string rather than an exception.
        if (byteArray == null) {
            return "";
        }
        StringBuffer bytesAsHexString = new StringBuffer();
        for (int i=0; i<byteArray.length; i++) {
            int byteAsInt = byteArray[i]; 
            // Maps signed bytes to 0..255, e.g. (byte)0xF0 = -16 becomes 240 and prints "0xF0".
            if (byteAsInt < 0) {
                byteAsInt += 256;
            }
            bytesAsHexString.append("0x");
            bytesAsHexString.append("0123456789ABCDEF".charAt(byteAsInt/16));
            bytesAsHexString.append("0123456789ABCDEF".charAt(byteAsInt%16));
            // Separators go only between bytes. Twelve bytes print ten on the first line and two
            // on the second, with nothing trailing.
            if (i<byteArray.length-1) {
                bytesAsHexString.append(((i+1)%10==0)?IXSILConstants.NL_:" ");
            }
        }
        return bytesAsHexString.toString();
    }


    /**
     * if (<code>argValue</code> == null) a 
     * 'IXSILIllegalArgumentException(IXSILIllegalArgument.01, 
     *                                argName)'
     * will be thrown.
     */
    public static void checkArgForNull(Object argValue,  String argName) {
        if (argValue == null) {
            Object[] args = {argName};                    
            throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01", args);
        }
    }


    /**
     * if (<code>condition</code>) a 
     * 'IXSILIllegalArgumentException(IXSILIllegalArgument.02, 
     *                                argName)'
     * will be thrown.
     */
    public static void checkArgForCondition(String argName, boolean condition) {
        // Throws when condition is true, so callers pass the failure condition, not the expected
        // one.
        if (condition) {
            Object[] args = {argName};                    
            throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", args);
        }
    }

}
