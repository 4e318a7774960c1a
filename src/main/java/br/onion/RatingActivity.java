/*
 * Collects a customer's rating of one order: four star ratings, a comment with a private flag, and
 * an optional 0-to-10 score, then posts them as JSON to the restaurant's rating address and closes
 * with a result. onCreate reads the order and restaurant from intent extras, binds the views, and
 * wires the send button and the eleven score cells. Tapping a score cell calls
 * pintarComponenteNps, which stores the score in npsNotaFinal and highlights only that cell; the
 * send handler reads this field later. Sending goes ahead only after validForm finds all four star
 * bars above zero, and the request callback uses npsNotaFinal to choose between finishing at once
 * and first offering the recommend dialog.
 */
package br.onion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.RestaurantUserRating;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

/**
 * Views and values live in fields so the send listener, its network callback and the score
 * listeners, all created in onCreate, can share them after onCreate has returned. The score field
 * starts at -1 for each new instance, so a fresh screen shows no chosen score until a cell is
 * tapped.
 */
public class RatingActivity extends AppCompatActivity {

    /**
     * Raw extra value, or null when the intent lacks the key. It goes into the request address as
     * text, and at send time it is also parsed to an integer for the rating body.
     */
    private String restaurant_id;
    /**
     * Raw extra value, or null when absent; it is parsed to an integer only at send time and never
     * appears in the address.
     */
    private String pedido_id;
    /**
     * Used only once, in the heading text built in onCreate.
     */
    private String restaurant_name;

    /**
     * Its text is sent as the user comment; a comment with no characters is swapped for the
     * is_empty marker before sending.
     */
    private EditText editComment;
    /**
     * Its checked state at the moment of the send tap becomes the private-comment flag of the
     * rating.
     */
    private CheckBox checkPrivateComment;
    /**
     * Package-private and replaced by a new dialog on every accepted send. The network callback
     * dismisses whatever dialog this field holds when it fires, and the send listener checks
     * whether it is showing in order to refuse a second send.
     */
    ProgressDialog progressDialog;
    /**
     * Eleven tappable cells, npsNota0 to npsNota10, one per score from 0 to 10;
     * pintarComponenteNps repaints all of them on every tap, so each is touched by each case.
     */
    private TextView npsNota0;
    private TextView npsNota1;
    private TextView npsNota2;
    private TextView npsNota3;
    private TextView npsNota4;
    private TextView npsNota5;
    private TextView npsNota6;
    private TextView npsNota7;
    private TextView npsNota8;
    private TextView npsNota9;
    private TextView npsNota10;
    /**
     * The four star bars. validForm requires each of them above zero, and the send listener copies
     * each value into the rating under its own key.
     */
    private RatingBar ratingDeliveryTime;
    private RatingBar ratingPacking;
    private RatingBar ratingFood;
    private RatingBar ratingPriceBenefits;
    /**
     * Optional text sent as the NPS comment. Unlike the star bars, neither this text nor the score
     * itself is checked by validForm.
     */
    private EditText editNetPromoterScore;

    /**
     * Decoded from the rating_params extra. The send listener only asks whether it maps
     * delivery_time to a value; it stays null when the extra is absent or its JSON fails to parse.
     */
    private Map<String, String> rating_params;

    /**
     * Last tapped score, or -1 while no cell has been tapped. Because validForm ignores it, -1 can
     * be sent. Example: the user rates all four bars, taps send without a score, the rating
     * carries -1, and on success -1 is below 9, so the thank-you toast path runs and the screen
     * finishes.
     */
    private int npsNotaFinal = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find no
        // views and return null.
        setContentView(R.layout.activity_rating);

        // Each extra is read only when present, so a missing key leaves its field at null instead
        // of assigning anything.
        if (getIntent().hasExtra("restaurant_id")) {
            restaurant_id = getIntent().getStringExtra("restaurant_id");
        }
        // The order id may be absent; the send listener then leaves the order id of the rating at
        // its default instead of parsing.
        if (getIntent().hasExtra("pedido_id")) {
            pedido_id = getIntent().getStringExtra("pedido_id");
        }
        if (getIntent().hasExtra("restaurant_name")) {
            restaurant_name = getIntent().getStringExtra("restaurant_name");
        }
        // The extra carries a JSON object with string keys and string values, for example
        // {"delivery_time":"1"}, which yields a one-entry map.
        if (getIntent().hasExtra("rating_params")) {
            try {
                // The anonymous TypeToken subclass keeps the full generic type Map<String,
                // String>, which a plain Map.class would lose to erasure, so Gson builds a map
                // whose keys and values are strings.
                Type stringStringMap = new TypeToken<Map<String, String>>() {
                }.getType();
                rating_params = new Gson().fromJson(getIntent().getStringExtra("rating_params"), stringStringMap);
            } catch (JsonSyntaxException e) {
                // Bad JSON does not stop the screen: a short toast shows a fixed text prefix
                // followed by the parser's message, and rating_params keeps its null, which
                // selects the fallback key at send time.
                Toast.makeText(this, "2131689987" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        TextView restaurantName = (TextView) findViewById(R.id.txt_rating_restaurant);

        // The heading is the localized prompt, one space, then the restaurant name taken from the
        // extra.
        restaurantName.setText(getString(R.string.how_was_your_experience_with) + " " + restaurant_name);

        // These four lookups must succeed before the first send tap, since validForm and the send
        // listener both read the bars directly.
        ratingDeliveryTime = (RatingBar) findViewById(R.id.rating_delivery_time);
        ratingPacking = (RatingBar) findViewById(R.id.rating_packing);
        ratingFood = (RatingBar) findViewById(R.id.rating_food);
        ratingPriceBenefits = (RatingBar) findViewById(R.id.rating_price_benefits);

        editComment = (EditText) findViewById(R.id.editRatingComment);
        // The private flag is read from this checkbox only at send time, so toggling it before
        // tapping send is what counts.
        checkPrivateComment = (CheckBox) findViewById(R.id.checkboxPrivateComment);

        Button btnSend = (Button) findViewById(R.id.btn_send_rating);
        // Each accepted tap builds a fresh rating from the views as they stand at that moment, so
        // changes made after a failed validation are picked up on the next tap.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a sent rating awaits its answer, its progress dialog shows and a further
                // click sends nothing.
                if ((progressDialog == null || !progressDialog.isShowing()) && validForm()) {
                    // A new progress dialog is made for each rating sent and stored in the field.
                    progressDialog = new ProgressDialog(RatingActivity.this);
                    // Indeterminate, so the dialog shows ongoing activity without any progress
                    // amount.
                    progressDialog.setIndeterminate(true);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    // Called once per accepted send and before the request is built, so it runs
                    // even when the post later fails.
                    FlurryUtils.sendRating(restaurant_id, pedido_id);

                    // equalsIgnoreCase("") matches only text with no characters at all, so a
                    // comment made of spaces is sent as typed; only truly blank input becomes the
                    // is_empty marker.
                    String userComment = editComment.getText().toString();
                    if (userComment.equalsIgnoreCase(""))
                        userComment = "is_empty";

                    // The model is filled field by field and then turned into JSON by Gson below,
                    // so what the server receives is whatever this object holds at that point.
                    RestaurantUserRating userRating = new RestaurantUserRating();

                    // Each id given must be a decimal integer string; a missing one stays 0.
                    // Without restaurant_id the address below names no restaurant, so the
                    // server's error ends the screen through notifyError.
                    if (pedido_id != null)
                        userRating.setPedido_id(Integer.valueOf(pedido_id));
                    if (restaurant_id != null)
                        userRating.setRestaurant_id(Integer.valueOf(restaurant_id));
                    // The user id comes from the shared UserLogin instance, which is given this
                    // activity as its context.
                    userRating.setUser_id(UserLogin.getInstance().getUserID(RatingActivity.this));
                    // The flag is read here, once, so a change to the checkbox while the request
                    // runs does not alter what is sent.
                    userRating.setPrivate_comment(checkPrivateComment.isChecked());
                    userRating.setUser_comment(userComment);
                    // The same first rating bar is sent under one of two keys. If rating_params
                    // maps "delivery_time" to any non-null value, it is sent as "delivery_time";
                    // otherwise, also without rating_params, it is sent as "takeout_time". The
                    // other three ratings always use fixed keys.
                    if (rating_params != null && rating_params.get("delivery_time") != null)
                        userRating.addNewRating("delivery_time", ratingDeliveryTime.getRating());
                    else
                        userRating.addNewRating("takeout_time", ratingDeliveryTime.getRating());
                    userRating.addNewRating("packing", ratingPacking.getRating());
                    userRating.addNewRating("food", ratingFood.getRating());
                    userRating.addNewRating("price_benefits", ratingPriceBenefits.getRating());
                    // The value stored in the rating is the score at tap time; the success
                    // callback reads the npsNotaFinal field again rather than this stored copy.
                    userRating.setNps(npsNotaFinal);
                    // getText().toString() gives text with no characters when nothing was typed,
                    // so an untouched NPS comment goes out as is, unlike the main comment, which
                    // gets the marker.
                    userRating.setNps_comment(editNetPromoterScore.getText().toString());

                    // Both paths below dismiss the progress dialog before anything else, so the
                    // send button would accept a tap again if the screen stayed open afterwards.
                    INetworkResult callback = new INetworkResult() {
                        @Override
                        public void notifySuccess(String requestResult) {
                            // Dismissal comes first so the spinner does not sit beneath the
                            // thank-you dialog or linger while the screen finishes.
                            progressDialog.dismiss();

                            // Scores 9 and 10 take the recommend path; 0 to 8 and the unset -1
                            // take the toast path. Example: npsNotaFinal 9 opens the dialog, 8
                            // shows the toast and finishes at once.
                            if (npsNotaFinal >= 9) {
                                FlurryUtils.NPSScoreAboveEight();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RatingActivity.this);
                                // Cancelable, so back or a touch outside closes the dialog without
                                // running either button; then neither finish nor setResult runs
                                // and the rating screen stays open.
                                alertDialogBuilder.setCancelable(true);
                                alertDialogBuilder.setTitle(R.string.thanks_for_evaluating);
                                alertDialogBuilder.setMessage(R.string.recommend_message);
                                // Yes opens MyCreditsActivity and finishes without calling
                                // setResult, so the caller receives the platform default
                                // RESULT_CANCELED even though this is the success path.
                                alertDialogBuilder.setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                Intent myCreditsIntent = new Intent(RatingActivity.this, MyCreditsActivity.class);
                                                myCreditsIntent.putExtra("ORIGEM", "default");
                                                startActivity(myCreditsIntent);
                                                // finish runs right after startActivity, so the
                                                // rating screen leaves the back stack and back from
                                                // the credits screen does not return here.
                                                RatingActivity.this.finish();
                                            }
                                        });
                                // Not right now returns RESULT_OK with an empty intent, the same
                                // result the toast path gives.
                                alertDialogBuilder.setNegativeButton(R.string.not_right_now,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent returnIntent = new Intent();
                                                RatingActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                                                RatingActivity.this.finish();
                                            }
                                        });
                                // The dialog is built and shown here, and the screen stays open
                                // until the user picks a button or cancels it.
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();

                            } else {
                                // A long toast, shown just before finish; a toast outlives its
                                // activity, so the message still appears after the screen closes.
                                Toast.makeText(RatingActivity.this, R.string.thanks_for_evaluating, Toast.LENGTH_LONG).show();
                                // The returned intent carries no extras, so the caller learns only
                                // RESULT_OK and nothing about the rating itself.
                                Intent returnIntent = new Intent();
                                RatingActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                                RatingActivity.this.finish();
                            }
                        }

                        @Override
                        public void notifyError(VolleyError error) {
                            // On any network or server error the screen still closes: the user
                            // sees a short try-later toast and the caller gets RESULT_CANCELED, so
                            // no retry happens from here.
                            progressDialog.dismiss();
                            Toast.makeText(RatingActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                            Intent returnIntent = new Intent();
                            RatingActivity.this.setResult(Activity.RESULT_CANCELED, returnIntent);
                            RatingActivity.this.finish();
                        }
                    };
                    // The rating is serialized with Gson and then re-parsed into a JSONObject,
                    // because the post call takes a JSONObject, not a string or model. If parsing
                    // throws, the exception is only printed and jsonRating is still null when
                    // passed on.
                    String ratingJson = new Gson().toJson(userRating);
                    JSONObject jsonRating = null;
                    try {
                        jsonRating = new JSONObject(ratingJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Example: restaurant_id "42" gives BASE_LARAVEL_URL followed by
                    // restaurant/42/rating; the id goes in as the raw extra text, not as the
                    // parsed integer.
                    String url = OnionUtil.BASE_LARAVEL_URL + "restaurant/" + restaurant_id + "/rating";
                    // The request starts with this activity as context and the callback above; its
                    // outcome arrives through notifySuccess or notifyError, which both dismiss the
                    // dialog held in the progressDialog field.
                    UserLogin.getInstance().getHttpServer().postHttpJsonLaravelWithStatusCode(RatingActivity.this, callback, url, jsonRating, true);
                }
            }
        });

        //Notas de escala nps
        npsNota0 = (TextView) findViewById(R.id.npsNota0);
        // Each cell id matches its score, so npsNotaN is bound to R.id.npsNotaN and later painted
        // as the chosen cell for score N.
        npsNota1 = (TextView) findViewById(R.id.npsNota1);
        npsNota2 = (TextView) findViewById(R.id.npsNota2);
        npsNota3 = (TextView) findViewById(R.id.npsNota3);
        npsNota4 = (TextView) findViewById(R.id.npsNota4);
        npsNota5 = (TextView) findViewById(R.id.npsNota5);
        npsNota6 = (TextView) findViewById(R.id.npsNota6);
        npsNota7 = (TextView) findViewById(R.id.npsNota7);
        npsNota8 = (TextView) findViewById(R.id.npsNota8);
        npsNota9 = (TextView) findViewById(R.id.npsNota9);
        npsNota10 = (TextView) findViewById(R.id.npsNota10);

        // Bound after the send listener was attached; the listener reads it only on a tap, after
        // onCreate has finished, so the field is set by then.
        editNetPromoterScore = (EditText) findViewById(R.id.editNetPromoterScore);

        //Onlick de cada nota de escala nps
        npsNota0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("0");
            }
        });
        // Each listener passes its own score as a string literal that pintarComponenteNps parses
        // and also matches against its cases, so any change must keep it a plain decimal from 0 to
        // 10.
        npsNota1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("1");
            }
        });
        npsNota2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("2");
            }
        });
        npsNota3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("3");
            }
        });
        npsNota4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("4");
            }
        });
        npsNota5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("5");
            }
        });
        npsNota6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("6");
            }
        });
        npsNota7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("7");
            }
        });
        npsNota8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("8");
            }
        });
        npsNota9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("9");
            }
        });
        // 10 is the highest score and the last cell; together with 9 it leads to the recommend
        // dialog after a successful send.
        npsNota10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pintarComponenteNps("10");
            }
        });


        if ("onionmenu".equals("famosaPizza") || "onionmenu".equals("mixLanches") || "onionmenu".equals("guaraguas")) {
            RelativeLayout rating_layout = (RelativeLayout) findViewById(R.id.onion_rating_layout);
            rating_layout.setVisibility(View.GONE);

            TextView textoAvalie = (TextView) findViewById(R.id.txtAvalieOnionTitulo);
            textoAvalie.setVisibility(View.GONE);
        }
        // Called at the end of every onCreate run, independent of whether the user ever sends a
        // rating.
        FlurryUtils.rating(restaurant_id);
    }

    /**
     * Stores the tapped score and repaints all eleven cells so only the matching one is green with
     * white text and the other ten are gray with dark text. parseInt runs before the switch, so a
     * non-numeric argument throws before any color changes. Example: tapping 7 then 3 sets
     * npsNotaFinal to 7 and highlights cell 7, then sets 3, highlights cell 3 and grays cell 7
     * again. Only the last tap counts, and no tap sets the score back to -1.
     */
    private void pintarComponenteNps(String nota) {
        npsNotaFinal = Integer.parseInt(nota);

        switch (nota) {
            // Score 0 is a real answer and is sent as 0, distinct from the -1 that means no cell
            // was tapped.
            case "0":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            // Each case sets all eleven cells, not just the old and the new one, so the display
            // does not depend on which score was shown before.
            case "1":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "2":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "3":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "4":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "5":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "6":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "7":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            // 8 is the highest score that still ends with the thank-you toast rather than the
            // recommend dialog.
            case "8":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            // 9 is the lowest score that leads to the recommend dialog once the send succeeds.
            case "9":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                break;
            case "10":
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_green));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            default:
                npsNota0.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota9.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.onion_dark_text));
                npsNota10.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_separator));
                npsNota10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
        }
    }

    /**
     * Checks the four star bars in a fixed order and reports only the first one found at zero, in
     * an alert whose neutral OK button just closes it. Returns true when all four are above zero;
     * the score, both comments and the private flag are not checked. Example: delivery 4,
     * price-benefit 0, packing 0 yields only the cost-benefit message; once that bar is rated, the
     * next tap reports packing.
     */
    public boolean validForm() {
        String msgValid = "";

        // getRating returns a float and a bar at zero stars counts as unrated; the order of these
        // checks decides which message wins when several bars are unrated.
        if (ratingDeliveryTime.getRating() == 0) {
            msgValid = getString(R.string.msg_please_evaluate_delivery_time);
        } else if (ratingPriceBenefits.getRating() == 0) {
            msgValid = getString(R.string.msg_please_evaluate_cost_benefit);
        } else if (ratingPacking.getRating() == 0) {
            msgValid = getString(R.string.msg_please_evaluate_packing);
        } else if (ratingFood.getRating() == 0) {
            msgValid = getString(R.string.msg_please_evaluate_food);
        }

        if (msgValid.equalsIgnoreCase("")) {
            return true;
        } else {
            // The alert is shown here, so a false return has already told the user what is missing
            // and the send listener simply does nothing more.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.msg_evaluate_every_point)
                    .setMessage(msgValid)
                    .setNeutralButton("OK", null)
                    .show();
        }

        // Reached only after the alert above has been shown.
        return false;
    }
}
