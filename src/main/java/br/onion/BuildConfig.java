package br.onion;

/**
 * A class providing access to some of the project properties.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "br.onion";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "onionmenu";
    public static final int VERSION_CODE = 132;
    public static final String VERSION_NAME = "3.6.7";
    public static final String CARDAPIO_VERSION = "v3";
    public static final String BASE_URL = "http://api.foodapp.example/v1.3/";
    public static final String BASE_URL_S3 = "http://files.foodapp.example/";
    public static final String IMG_URL = "http://files.foodapp.example/img/";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    public static final String URL_INDICACAO = "http://foodapp.example/indicacao?";
}
