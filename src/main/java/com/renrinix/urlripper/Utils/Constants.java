package com.renrinix.urlripper.Utils;

// Constants
public class Constants {

  // Googleapis API URL; the system properties googleapis.scheme and googleapis.authority point it
  // elsewhere, such as at the stand-in in stubs/
  public static final String GOOGLE_MEDIA_TYPE = "application/json";
  public static final String GOOGLE_SCHEME = System.getProperty("googleapis.scheme", "https");
  public static final String GOOGLE_AUTHORITY = System.getProperty("googleapis.authority", "www.googleapis.com");
  public static final String GOOGLE_ENCODED_PATH = "urlshortener/v1/url";
  public static final String GOOGLE_API_KEY_PLACEHOLDER = "key";

  // Google API Key
  public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

  /**
   * Only lowercase host letters match, and a dot-separated host of at least two labels is
   * required, so "localhost" fails.
   */
  public static final String URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";

  public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.renrinix.urlripper";
  public static final String PLAY_STORE_LINK_ID = "market://details?id=com.renrinix.urlripper";

  // Shared Preference Keys
  public static final String DEFAULT_BROWSER_PREFERENCE = "DefaultBrowser";
  public static final String INTERMEDIATE_DIALOG_TIME = "pickDialogTime";

  // Fragment Tags
  public static final String[] FRAGMENT_TAG = new String[] {"MainFragment", "SettingFragment", "ShrinkURLFragment"};

  // Integer constant to determine the fragment to be called
  public static final int MAIN_FRAGMENT = 0;
  public static final int SETTING_FRAGMENT = 1;
  public static final int SHRINK_URL_FRAGMENT = 2;

} // Constants
