package br.onion;

import android.support.v7.app.AppCompatActivity;

/**
 * Reads a table's QR code and returns its text in Intent.EXTRA_TEXT.
 */
public class QRCodeScannerActivity extends AppCompatActivity {
}
