package br.onion.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import br.onion.AddItemActivity;
import br.onion.BaseProvider;
import br.onion.BuildConfig;
import br.onion.R;
import br.onion.model.Complement;
import br.onion.model.Item;
import br.onion.settings.StringValues;

/**
 * Server addresses and small helpers shared by the screens: formatting, images, action bar,
 * device size, app version and the menu cache compression.
 */
public class OnionUtil {

    // Endpoints. BASE_LARAVEL_URL is the API root on the same host as BuildConfig.BASE_URL.
    public static final String BASE_URL = BuildConfig.BASE_URL;
    public static final String BASE_URL_S3 = BuildConfig.BASE_URL_S3;
    public static final String BASE_LARAVEL_URL = BuildConfig.BASE_URL;

    public static final String URL_LARAVEL_LOGIN = BASE_LARAVEL_URL + "login";
    public static final String URL_LARAVEL_SUGESTAO = BASE_LARAVEL_URL + "sugestao";
    public static final String URL_LARAVEL_PERSONAL_RESTAURANTE = BASE_LARAVEL_URL + "restaurant/personal";
    public static final String URL_LARAVEL_LISTA_PRODUTOS = BASE_LARAVEL_URL + "products";
    public static final String URL_LARAVEL_LISTA_RESTAURANTES = BASE_LARAVEL_URL + "restaurants";
    public static final String URL_LARAVEL_RESUME_RATING = BASE_LARAVEL_URL + "restaurant/<restaurant_id>/rating/resume";
    public static final String URL_LARAVEL_CHAMAR_GARCOM = BASE_LARAVEL_URL + "restaurant/<restaurant_id>/chamado";
    public static final String URL_LARAVEL_ENVIAR_PEDIDO = BASE_LARAVEL_URL + "restaurant/<restaurant_id>/user/<user_id>/pedido";
    public static final String URL_LARAVEL_CONSULTA_CUPOM = BASE_LARAVEL_URL + "cupom/consulta";
    public static final String URL_GET_COUPONS = BASE_LARAVEL_URL + "user/<user_id>/cupons";
    public static final String URL_GET_USERCODE = BASE_LARAVEL_URL + "user/<user_id>/user_code";
    // Static menu file per restaurant and language.
    public static final String URL_CARDAPIO_S3 = BASE_URL_S3 + "json/cardapio/" + BuildConfig.CARDAPIO_VERSION
            + "/<lang>/restaurant_<restaurant_id>";

    // Request headers: USER_AGENT_NAME carries USER_AGENT_ANDROID, VERSION carries the versionName.
    public static final String USER_AGENT_NAME = "User-Agent";
    public static final String USER_AGENT_ANDROID = "onionmenu-android";
    public static final String VERSION = "X-App-Version";

    // App-level session login (not a user account).
    public static final String ANDROID_LOGIN = "android@foodapp.example";
    public static final String ANDROID_PASS = "android-app";

    // Feature ids of a restaurant's perfil.
    public static final long FEATURE_PEDIDO = 1L;
    public static final long FEATURE_CHAMARGARCOM = 2L;

    // Page names whose detail after the prefix is dropped when logging.
    public static final String[] pagesToLog = {"comingSoon", "showItem", "promotion", "addDialog",
            "addItemToCart", "modifyItemInCart", "codeScan", "login"};

    // Image sizes served under BuildConfig.IMG_URL, smallest first.
    private static final int[] IMG_SIZES = {150, 300, 600, 1200};

    private static final String PREFS = "PersistentFile";

    /**
     * SHA-256 of the text as lowercase hex; an empty text stays empty.
     */
    public static String encode(String text, Context context) {
        if (text.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Brazilian mobile or landline: area code plus 8 or 9 digits, mask characters ignored.
     */
    public static boolean isValidBRPhone(String phone) {
        int digits = phone.replaceAll("\\D", "").length();
        return digits == 10 || digits == 11;
    }

    /**
     * Paraguayan mobile: 9 digits, mask characters ignored.
     */
    public static boolean isValidPYPhone(String phone) {
        return phone.replaceAll("\\D", "").length() == 9;
    }

    /**
     * "(11) 98765-4321" or "(11) 8765-4321" for +55, "981 123 456" for +595; other numbers as
     * they are.
     */
    public static String formatPhone(String phone, String countryCode) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("\\D", "");
        if ("+595".equals(countryCode) && digits.length() == 9) {
            return digits.substring(0, 3) + " " + digits.substring(3, 6) + " " + digits.substring(6);
        }
        if (!"+595".equals(countryCode) && (digits.length() == 10 || digits.length() == 11)) {
            int split = digits.length() - 4;
            return "(" + digits.substring(0, 2) + ") " + digits.substring(2, split) + "-" + digits.substring(split);
        }
        return phone;
    }

    public static void setDeviceWidth(int width, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("device_width", width).commit();
    }

    public static void setDeviceHeight(int height, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("device_height", height).commit();
    }

    /**
     * Full screen width, as stored by BeginActivity (the display's width until then).
     */
    public static int getImgWidth(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt("device_width", context.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * A third of the screen height, for pictures shown in a list or a banner.
     */
    public static int getImgHeight(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt("device_height", context.getResources().getDisplayMetrics().heightPixels) / 3;
    }

    /**
     * A quarter of the screen width, for thumbnails.
     */
    public static int getImgWidthThumb(Context context) {
        return getImgWidth(context) / 4;
    }

    public static int getDpAsPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The smallest served size that covers px, or the largest one.
     */
    public static int getUrlImageSize(int px) {
        for (int size : IMG_SIZES) {
            if (px <= size) {
                return size;
            }
        }
        return IMG_SIZES[IMG_SIZES.length - 1];
    }

    /**
     * For example "http://files.foodapp.example/img/300/pizza.jpg".
     */
    public static String getUrlImage(String img, int size) {
        return BuildConfig.IMG_URL + size + "/" + img;
    }

    /**
     * Opens the image; null when it cannot be read. Blocks, so not for the main thread.
     */
    public static InputStream loadImageFromWeb(String url) {
        try {
            return new URL(url).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the image from the app's cache directory, downloading it there the first time; null
     * when it cannot be had. Blocks, so not for the main thread.
     */
    public static Bitmap loadImageFromWebWithCache(Context context, String url) {
        File file = new File(context.getCacheDir(), "img_" + encode(url, context));
        if (!file.exists()) {
            InputStream in = loadImageFromWeb(url);
            if (in == null) {
                return null;
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                file.delete();
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * "R$ 1.234,50"; "G$" amounts have no cents: "G$ 50.000".
     */
    public static String convertPriceToString(double value, String prefix) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        DecimalFormat format = new DecimalFormat("G$".equalsIgnoreCase(prefix) ? "#,##0" : "#,##0.00", symbols);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return prefix + " " + format.format(value);
    }

    public static String convertPriceToRealString(double value) {
        return convertPriceToString(value, "R$");
    }

    /**
     * A fraction as a percentage: 0.1 gives "10%", 0.125 gives "12,5%".
     */
    public static String formatToPercent(double fraction) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        return new DecimalFormat("#,##0.#%", symbols).format(fraction);
    }

    /**
     * One decimal, comma separated: 4.5 gives "4,5".
     */
    public static String formatNumberToRating(float value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("0.0", symbols).format(value);
    }

    /**
     * "2017-05-01 20:30:00" (or any text starting with yyyy-MM-dd) gives "01/05/2017"; anything
     * else, such as "null", gives "".
     */
    public static String formatDate(String date) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(in.parse(date));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Texts over 100 characters are cut to 97 plus "...", so the short form is 100 characters.
     */
    public static String limitField(String text) {
        if (text.length() <= 100) {
            return text;
        }
        return text.substring(0, 97) + "...";
    }

    /**
     * A one-line description: over 60 characters it is cut to 57 plus "...".
     */
    public static String formatSmall(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() <= 60) {
            return text;
        }
        return text.substring(0, 57) + "...";
    }

    /**
     * Extra price per unit of one option's chosen complements. Each complement counts value times
     * quantity (at least 1). Pricing "maior" charges only the dearest complement and "media" the
     * average; otherwise ("fixo") the sum is charged, except that an option whose composition is
     * not "inteiro" (a fractional one, such as pizza flavours) divides the item among its
     * complements, so the sum is split by the number chosen (the average).
     */
    public static double calculatePrice(List<Complement> complements, String pricing, String compositionType) {
        double sum = 0;
        double max = 0;
        int units = 0;
        for (Complement complement : complements) {
            double value = complement.getAdditionalValue();
            int quantity = Math.max(1, complement.getQuantity());
            sum += value * quantity;
            units += quantity;
            max = Math.max(max, value);
        }
        if (units == 0) {
            return 0;
        }
        if ("maior".equalsIgnoreCase(pricing)) {
            return max;
        }
        if ("media".equalsIgnoreCase(pricing) || !"inteiro".equalsIgnoreCase(compositionType)) {
            return sum / units;
        }
        return sum;
    }

    public static void setDisplayHomeAsUpEnabled(AppCompatActivity activity, boolean enabled) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Title and subtitle of the support action bar; a null or empty subtitle shows none.
     */
    public static void actionBarSetTitle(AppCompatActivity activity, String title, String subtitle) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
            activity.getSupportActionBar().setSubtitle(subtitle == null || subtitle.isEmpty() ? null : subtitle);
        }
    }

    /**
     * Title and subtitle of the framework action bar, for screens that are not AppCompat.
     */
    public static void actionBarTitleSetup(Activity activity, String title, String subtitle) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setTitle(title);
            activity.getActionBar().setSubtitle(subtitle);
        }
    }

    public static void createToastFeatureDisable(Context context) {
        Toast.makeText(context, "Esta função não está disponível neste estabelecimento.", Toast.LENGTH_LONG).show();
    }

    /**
     * Tells the user this version is no longer accepted and offers the store page of the app.
     */
    public static void askUpdateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Atualização necessária")
                .setMessage("Esta versão do aplicativo não é mais aceita. Atualize para continuar.")
                .setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Agora não", null)
                .show();
    }

    /**
     * A server-provided text (settings "messages", by target and device language), or the
     * resource when the server gave none.
     */
    public static String getString(String target, int resId, Context context) {
        String text = StringValues.getInstance(context).getString(target);
        return text != null ? text : context.getString(resId);
    }

    /**
     * Opens the add-item screen for a menu item; the item travels as JSON in the "item" extra.
     */
    public static void createOrderItemDialog(Context context, Item item, Activity activity) {
        Intent intent = new Intent(context, AddItemActivity.class);
        intent.putExtra("item", new Gson().toJson(item));
        activity.startActivity(intent);
    }

    /**
     * Adds the waiter entry (call waiter, close bill, view bill) to the action bar.
     */
    public static void addBottomMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.chamargarcom);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionProvider(item, new BaseProvider(ApplicationUtil.getContext(), true));
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * GZIP of the UTF-8 text, as Base64 without line breaks.
     */
    public static String compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes("UTF-8"));
        gzip.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverse of compress; throws for text that compress did not make (such as "").
     */
    public static String decompress(String text) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = gzip.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        gzip.close();
        return bytes.toString("UTF-8");
    }
}
