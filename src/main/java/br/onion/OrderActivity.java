package br.onion;

import android.support.v7.app.AppCompatActivity;

/**
 * The cart of the current restaurant.
 */
public class OrderActivity extends AppCompatActivity {
}
