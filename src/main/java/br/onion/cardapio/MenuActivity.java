package br.onion.cardapio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.OrderActivity;
import br.onion.QRCodeScannerActivity;
import br.onion.R;
import br.onion.VerificaCarrinhoDialog;
import br.onion.controller.OrderController;
import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Item;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

@SuppressLint("ValidFragment")
public class MenuActivity extends AppCompatActivity {
	private static final String TAG = "MenuActivity";
	private static final String CATEGORY_PAGE = "category_page";
	private static final int RESULT_SETTINGS = 1;
	// Variável para armazenar o JSON para criar objeto Restaurant.
	public static String restaurantJson;
	Restaurant restaurant;
	// Index da página exibida.
	int idxCat;
	// Fragment responsável por incluir os itens do cardápio em cada página
	// exibida.
	FragmentPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	// Objeto para armazenar o número de itens que serão exibidos na notificação
	// de pedidos.
	static int mNotifCount;
	// Variável exibida na notificação dos pedidos.
	TextView notifCount;
	ProgressDialog progressDialog;
	private boolean makeOrder;

	// Salva o último index da página exibida e também salva os dados do usuário.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is not called: the pages get their items only from getItem, so restored pages would
		// come back empty. Without saved fragments the pager builds them again.
		// Read back in onCreate as idxCat, so a recreated activity reopens the same page.
		outState.putInt(CATEGORY_PAGE, mViewPager.getCurrentItem());

		UserLogin.getInstance().saveInstanceState(this);
		Log.e(TAG, "onSaveInstanceState; category_page: " + mViewPager.getCurrentItem());
	}

	// Restaura os dados do usuário.
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		UserLogin.getInstance().restoreInstanceState(this);
	}

	// Remove o path referente ao cardápio da lista de navegação da aplicação.
	@Override
	public void onBackPressed() {
		// Runs before super so the navigation path is trimmed before the activity finishes.
		UserLogin.getInstance().removeLastPage();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		setContentView(R.layout.activity_menu);

		// The {@link ViewPager} that will host the section contents.
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// Recupera o objeto Restaurant a partir do JSON recuperado da API do
		// servidor.

		restaurantJson = UserLogin.getInstance().getRestaurantCardapioString(
				this);
		// Both branches parse the same JSON. If parsing fails a toast appears; a restaurant that is
		// missing or unreadable closes the screen below.
		if (savedInstanceState != null) { // A activity está sendo restaurada
			Log.e(TAG, "savedInstanceState != null");

			try {
				restaurant = new Gson().fromJson(restaurantJson,
						Restaurant.class);
			} catch (JsonSyntaxException e) {
				Toast.makeText(MenuActivity.this,
						getString(R.string.oops_we_found_a_problem)
								+ e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			UserLogin.getInstance().restoreInstanceState(this);

			// The saved page takes precedence over the intent extra when restoring.
			idxCat = savedInstanceState.getInt(CATEGORY_PAGE);
		} else {
			Log.e(TAG, "savedInstanceState == null");
			try {
				restaurant = new Gson().fromJson(restaurantJson,
						Restaurant.class);
			} catch (JsonSyntaxException e) {
				Toast.makeText(MenuActivity.this,
						getString(R.string.oops_we_found_a_problem)
								+ e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Requires non-null intent extras. A missing key gives page 0.
			idxCat = getIntent().getExtras().getInt("br.onion.message.poscategory");
		}

		if (restaurant == null) {
			finish();
			return;
		}

		// Atualiza o título do header com a descrição do menu
		OnionUtil.actionBarSetTitle(this, restaurant.getName(), getString(R.string.menu_items));

		// Defaults to true, so callers that omit the flag see no alert.
		boolean catIsAvailable = getIntent().getExtras().getBoolean("isCategoryAvailable", true);
		if (!catIsAvailable) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.unavailable_category_title)
					.setMessage(R.string.unavailable_category_body)
					.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			alert.create().show();
		}

		// Cria o adapter que irá retornar o fragment correspondendo para cada
		// uma das seçoes.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Define o adapter para o {@link ViewPager}.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page position is looked up in the same category list that SectionsPagerAdapter counts.
				FlurryUtils.itemsList(UserLogin.getInstance().getRestaurantID(getApplicationContext()), UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories().get(position).getName());
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
        });

		// Read once here. onResume and onCreateOptionsMenu rely on it.
		makeOrder = UserLogin.getInstance().getRestaurant(this).getMake_order();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e(TAG, "onResume; category_page: " + idxCat);

		// The badge is refreshed here only when ordering is enabled, while onPause refreshes it
		// unconditionally.
		if (makeOrder) {
			setNotifCount(UserLogin.getInstance().getPendingOrder().getCountOrderItem());
		}

		// Restores the page cached in onStop, so returning from another activity keeps the
		// category.
		mViewPager.setCurrentItem(idxCat);

		// Mostra o dialog de verificação do carrinho após um item ser
		// adicionado, se a ajuda estiver ativada.
		if (UserLogin.getInstance().getMostrarAjuda(this) && UserLogin.getInstance().getNewItemAdded(this)) {
			VerificaCarrinhoDialog verificaCarrinhoDialog = new VerificaCarrinhoDialog(this, this);
			verificaCarrinhoDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		setNotifCount(UserLogin.getInstance().getPendingOrder().getCountOrderItem());
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.e(TAG, "onStop");
		// Cached here so onResume can put the pager back on this page.
		idxCat = mViewPager.getCurrentItem();
	}

	// Atualiza o número de itens exibido na notificação de pedidos.
	public void setNotifCount(int count) {
		// The Runnable captures this final copy.
		final int fcount = count;
		mNotifCount = count;
		// Before the options menu exists there is no badge view. The count is still kept in
		// mNotifCount.
		if (null == notifCount) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// INVISIBLE hides a zero badge but keeps its space in the action bar.
				if (fcount == 0) {
					notifCount.setVisibility(View.INVISIBLE);
				} else {
					notifCount.setVisibility(View.VISIBLE);
					notifCount.setText(Integer.toString(fcount));
				}
			}
		});
	}

	// Infla o menu: isso adiciona itens na barra de ação se estiver presente.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without ordering nothing is inflated, and true still shows the empty menu.
		if (makeOrder) {
			getMenuInflater().inflate(R.menu.restaurant_menu, menu);

			// Verifica se o restaurante está aceitando pedidos.
			if (UserLogin.getInstance().getRestaurant(this).isAcceptingOrder()) {
				// Extra bottom menu items appear only for indoor service.
				if (UserLogin.getInstance().getCurrentServiceKind() != null && "indoor".equalsIgnoreCase(UserLogin.getInstance().getCurrentServiceKind())) {
					OnionUtil.addBottomMenu(menu);
				}

				// Recupera o botão de pedidos na Activity.
				MenuItem itemPedidos = menu.findItem(R.id.menu_pedidos);
				// Adiciona um layout na barra de ação da activity, neste caso
				// a notificação dos pedidos do usuário.
				MenuItemCompat.setActionView(itemPedidos, R.layout.feed_update_count);
				// With a custom action view, taps reach this view instead of
				// onOptionsItemSelected. That is why the listener below is attached to it.
				View actionView = MenuItemCompat.getActionView(itemPedidos);
				// Recupera o elemento visual utilizado para impressão do número
				// de itens dentro do pedido.
				notifCount = (TextView) actionView.findViewById(R.id.hotlist_hot);
				// Ajusta o numero de itens impressos na notificação.
				setNotifCount(UserLogin.getInstance().getPendingOrder().getCountOrderItem());

				// The listener registers itself on the view in its constructor, so the instance
				// need not be stored.
				new MyMenuItemStuffListener(actionView, getString(R.string.pedidos)) {
					@Override
					public void onClick(View v) {
						if (UserLogin.getInstance().getRestaurant(MenuActivity.this).podeFazerPedido()) {
							Intent i = new Intent(v.getContext(), OrderActivity.class);
							i.putExtra("restaurant_name", restaurant.getName());
							// onActivityResult handles only request codes 2 and 3, so this result
							// (1) is not processed there.
							startActivityForResult(i, RESULT_SETTINGS);
						} else {
							OnionUtil.createToastFeatureDisable(v.getContext());
						}
					}
				};
			} else {
				MenuItem itemPedidos = menu.findItem(R.id.menu_pedidos);
				itemPedidos.setVisible(false);
			}
		}
		return true;
	}

	// Ações geradas ao pressionar os ícones do header.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		OnionMenu application = (OnionMenu) getApplication();
        Tracker tracker = application.getTracker(OnionMenu.TrackerName.APP_TRACKER);

		// Recupera o id do item selecionado.
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_chamargarcom: {
				// Verifica se o restaurante permite chamar garçom.
				if (UserLogin.getInstance().getRestaurant(this).podeChamarGarcom()) {
					// Cria ação referente a chamar garçom.
					Intent i = new Intent(MenuActivity.this, QRCodeScannerActivity.class);
					// Request code 2 means call the waiter. onActivityResult branches on it.
					startActivityForResult(i, 2);
                    //Registra chamada da tela de chamar garçom
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Chamar Garçom")
                            .setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(this).getName())
                            .setAction("Realizando chamado")
                            .build());
				} else {
					OnionUtil.createToastFeatureDisable(this);
				}
				break;
			}
			case R.id.menu_conta: {
				// Verifica se o restaurante permite fazer pedido.
				if (UserLogin.getInstance().getRestaurant(this).podeFazerPedido()) {
					// Concatenating "" passes the user id as a String.
					OrderController.getConta(this, UserLogin.getInstance().getRestaurantID(getApplicationContext()), UserLogin.getInstance().getUserID(getApplicationContext()) + "");
				} else {
					OnionUtil.createToastFeatureDisable(this);
				}
				break;
			}

			case R.id.menu_fecharconta: {
				// Verifica se o restaurante permite chamar garçom.
                if (UserLogin.getInstance().getRestaurant(this).podeChamarGarcom()) {
                    Intent i = new Intent(MenuActivity.this, QRCodeScannerActivity.class);
                    // Request code 3 means close the bill. onActivityResult branches on it.
                    startActivityForResult(i, 3);
                    //Registra chamada da tela de fechar conta
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Fechar conta")
                            .setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(this).getName())
                            .setAction("Realizando chamado")
                            .build());
                } else {
                    OnionUtil.createToastFeatureDisable(this);
                }
				break;
			}
		}
		// Always delegates to super, including for items handled above.
		return super.onOptionsItemSelected(item);
	}

	// Verifica realiza tratamento do parâmetros retornados da QRCodeActivity.
	// Essa verificação serve para verificar se o QRCode é do restaurante atual
	// ou se pertence a outro restaurante.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				String restaurant = "invalid";
				String table = "invalid";

				// Tratamento da url para conseguir o
				// id da mesa e o id do restaurante.
				String contents = intent.getStringExtra(Intent.EXTRA_TEXT);
				Log.e("READ QRCODE", "" + contents);
				// Splits on "?", then "&", then "=". E.g. "x?restaurant=12&table=5" gives
				// restaurant "12" and table "5". Text after a second "?" is ignored, and a
				// repeated key keeps its last value.
				String[] urlParts = contents.split("\\?");

				if (urlParts.length > 1) {
					String[] pairs = urlParts[1].split("&");

					for (String par : pairs) {
						String[] param = par.split("=");
						// split drops trailing empty strings, so "table=" yields one element. The
						// length check skips such pairs.
						if (param[0].equals("restaurant") && param.length > 1) {
							restaurant = param[1];
						}
						if (param[0].equals("table") && param.length > 1) {
							table = param[1];
						}
					}
				}
				// Se o código não é do restaurante. Alerta para o usuário e não
				// segue
				// com o pedido.
				if (!restaurant.equals("invalid") && !table.equals("invalid")) {
					// This is a string comparison, so "012" does not match "12".
					if (!restaurant.equals(UserLogin.getInstance().getRestaurantID(this))) {
						Log.e("QR CODE", "Restaurant diferente");
						new AlertDialog.Builder(this).setTitle(R.string.order_invalid_qrcode).setMessage(R.string.choose_restaurant_qrcode).setNeutralButton(R.string.btnOk, null).create().show();
					}

					// Se o código é do restaurante entra aqui e roda uma função
					// para chamar garçom em determinada mesa. Para isso precisa
					// do
					// id da mesa, do id do restaurante e o token gerado.
					else {
						Log.e("QR CODE", "Código correto!");
						// The whole scanned text is sent along. parseInt throws on a non-numeric
						// id.
						OrderController.ChamarGarcom(this, table, Integer.parseInt(restaurant), contents);
					}
				}

				// Se o QRCode nao possui parâmetros referentes a mesa ou o
				// restaurante.
				else {
					Log.e("QR CODE", "Código inválido");
					new AlertDialog.Builder(this).setTitle(R.string.invalid_qrcode).setMessage(R.string.read_qrcode).setNeutralButton(R.string.btnOk, null).create().show();
				}
            }
        } else if (requestCode == 3) {
            // Same parsing and checks as request code 2, ending in FecharConta instead.
            if (resultCode == Activity.RESULT_OK) {
                String restaurant = "invalid";
                String table = "invalid";

                String contents = intent.getStringExtra(Intent.EXTRA_TEXT);
                Log.e("READ QRCODE", "" + contents);
                String urlParts[] = contents.split("\\?");

                if (urlParts.length > 1) {
                    String pairs[] = urlParts[1].split("&");
                    for (String par : pairs) {
                        String param[] = par.split("=");
                        if (param[0].equals("restaurant") && param.length > 1) {
                            restaurant = param[1];
                        }
                        if (param[0].equals("table") && param.length > 1) {
                            table = param[1];
                        }
                    }
                }
                // Se o código não é do restaurante. Alerta para o usuário e não
                // segue
                // com o pedido.
                if (!restaurant.equals("invalid") && !table.equals("invalid")) {
                    if (!restaurant.equals(UserLogin.getInstance().getRestaurantID(this))) {
                        Log.e("QR CODE", "Restaurant diferente");
                        new AlertDialog.Builder(this).setTitle(R.string.order_invalid_qrcode).setMessage(R.string.choose_restaurant_qrcode).setNeutralButton(R.string.btnOk, null).create().show();
                    }
                    // Se o código é do restaurante entra aqui e roda uma função
                    // para fechar a conta de determinada mesa. Para isso precisa
                    // do
                    // id da mesa, do id do restaurante e o token gerado.
                    else {
                        Log.e("QR CODE", "Código correto!");
                        OrderController.FecharConta(this, table, Integer.parseInt(restaurant), contents);
                    }
                } else {
                    Log.e("QR CODE", "Código inválido");
                    new AlertDialog.Builder(this).setTitle(R.string.invalid_qrcode).setMessage(R.string.read_qrcode).setNeutralButton(R.string.btnOk, null).create().show();
                }
            }
        }
	}

	// Retorna um fragmento contendo um list view com todos os itens da
	// categoria passado como parâmetro.
	public Fragment getFragList(final int position) {
		// Builds a new fragment and adapter on each call from the categories held by UserLogin.
		List<Item> listItem = UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories().get(position).getItens();
		MenuAdapterItemList menuAdapterList = new MenuAdapterItemList(this, listItem);
		ListFragmentMenu listFragmentMenu = new ListFragmentMenu(listItem);
		listFragmentMenu.setListAdapter(menuAdapterList);
		return listFragmentMenu;
	}

	// Herança do FragmentPagerAdapter para personalizar o Adpater e controlar a
	// forma de renderizaçao dos fragments.
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// Retorna o fragment corespondente à categoria escolhida na página
		// enviada como parâmetro.
		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment for the position exists yet.
			// Pages already built are reused.
			return getFragList(position);
		}

		// Retorna a quantidade de categorias existentes no cardápio do
		// restaurante acessado.
		@Override
		public int getCount() {
			// The page count must match the indexes used by getPageTitle and the page listener.
			return UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories().size();
		}

		// Retorna o nome da categoria correspondente a página enviada como
		// parâmetro.
		@Override
		public CharSequence getPageTitle(int position) {
			return UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories().get(position).getName();
		}
	}

	// Classe para gerenciar o momento em que o botão de notificaçao referente
	// aos pedidos foi clicado.
	static abstract class MyMenuItemStuffListener implements View.OnClickListener, View.OnLongClickListener {
		private String hint;
		private View view;

		MyMenuItemStuffListener(View view, String hint) {
			this.view = view;
			this.hint = hint;
			// Registers itself for both click and long click on the given view.
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public abstract void onClick(View v);

		// Exibe uma mensagem de ajuda com o nome do botão quando ele é
		// pressionado e segurado.
		@Override
		public boolean onLongClick(View v) {
			final int[] screenPos = new int[2];
			final Rect displayFrame = new Rect();
			view.getLocationOnScreen(screenPos);
			view.getWindowVisibleDisplayFrame(displayFrame);
			final Context context = view.getContext();
			final int width = view.getWidth();
			final int height = view.getHeight();
			// If the button centre lies within the visible frame, the toast goes top-right. Its
			// right edge sits under the button centre and it is one button height down. E.g.
			// screen 1080, button at x 960, width 96 gives x offset 72. Otherwise it is centred at
			// the bottom.
			final int midy = screenPos[1] + height / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
			if (midy < displayFrame.height()) {
				cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPos[0] - width / 2, height);
			} else {
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
			}
			cheatSheet.show();
			// Returning true consumes the long press, so no click follows.
			return true;
		}
	}
}
