package br.onion;

import android.support.v7.app.AppCompatActivity;

/**
 * The user's orders and their status.
 */
public class MyOrdersActivity extends AppCompatActivity {
}
