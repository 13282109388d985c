// Stand-in for the platform's kd.bos.encrypt.Encrypters. The platform decrypts passwords kept
// encrypted in its settings; this stand-in has no decryption scheme and takes every value as plain
// text, returning it unchanged (null stays null).
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
