package core;

/**
 * Decodes the strings the app hides in its code: the playlists' base URL and the default ad ids.
 * Their key and cipher are not part of this project, so nothing is decoded here and decrypt gives
 * an empty string. The app then works from links that hold a full URL ("://"), stored in its
 * settings or read from the Firebase database, and from the ad ids of the remote config.
 */
public class StringCipher {

    public static String decrypt(String cipherText, String key) {
        return "";
    }
}
