package br.onion;

import android.support.v7.app.AppCompatActivity;

/**
 * The open bill of a table (extra "conta").
 */
public class OrderHistoryActivity extends AppCompatActivity {
}
