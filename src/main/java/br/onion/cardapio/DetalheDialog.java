/*
 * Shows a dialog with a name and an image loaded from a URL. Both are passed to the constructor
 * and applied once onCreate inflates the layout, which also places the dialog near the top at full
 * width.
 */
package br.onion.cardapio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import br.onion.R;

import com.loopj.android.image.SmartImageView;

// Dialog que mostra uma imagem em tamanho maior e seu nome
// Utilizado para melhor visualização da imagem de um item do cardápio.
public class DetalheDialog extends Dialog {
	private Context mContext;
	private String title;
	private String img_url;

	public DetalheDialog(Context context, String title, String img_url) {
		super(context);
		this.mContext = context;
		this.title = title;
		this.img_url = img_url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_img_detalhe);

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		// Copying the current attributes keeps the other window settings and changes only gravity,
		// offset and width.
		wmlp.copyFrom(getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;
		// With TOP gravity, y is a pixel offset down from the top edge.
		wmlp.y = 80;
		wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(wmlp);

		TextView item_name = (TextView) findViewById(R.id.detalhe_item_name);
		SmartImageView item_img = (SmartImageView) findViewById(R.id.detalhe_item_img);

		item_name.setText(title);
		item_img.setImageUrl(img_url);
	}
}
