/*
 * Shows the confirmation step of a pending order and hands the chosen details back to the caller
 * as result extras. onCreate reads the pending order, the restaurant and the default address from
 * UserLogin, lets configuraLayout bind the views and compute the totals, then wires the edit rows
 * to child activities. Those activities answer in onActivityResult with JSON in Intent.EXTRA_TEXT.
 * The delivery fee, a currency-converted total and the service-kind switch each come from
 * asynchronous server calls, whose callbacks update the shared fields taxaEntrega, isAddressOk,
 * totalStatic and totalExchange together with the views. The send button returns RESULT_OK only
 * after isEverythingOK passes, attaching the payment and comment, plus the address, fee, coupon
 * and converted total when they are set.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.controller.OrderController;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Cupom;
import br.onion.model.FormaPgto;
import br.onion.model.Order;
import br.onion.model.Restaurant;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.loopj.android.image.SmartImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmationActivity extends AppCompatActivity {
	LinearLayout tipoServicoLayout;
	LinearLayout layoutTempo;
	LinearLayout layoutEnderecoEntrega;
	TextView editarEnderecoEntrega;
	RelativeLayout layoutFormaPgto;
	/**
	 * Base amount due in the restaurant's currency: the order total, plus the fee for delivery,
	 * less the coupon discount. Every place that redraws the total rewrites it, and it is the
	 * value sent for currency conversion.
	 */
	static double totalStatic;
	/**
	 * Converted total text from the exchange request; empty means no conversion applies. It is
	 * reset in onCreate and on each new payment method, and the send button forwards it only when
	 * it is non-empty.
	 */
	static String totalExchange;
	RelativeLayout layoutComentario;
	TextView editarFormaPagamento;
	TextView editarComentario;
	LinearLayout layoutCupom;
	TextView editarCupom;
	LinearLayout resumeCupom;
	LinearLayout resumeEntrega;
	LinearLayout resumeSubTotal;

	TextView trocarTipoServico;

	LinearLayout tipoServicoDeliveryLayout;
	LinearLayout tipoServicoTakeOutLayout;

	AlertDialog dialogServiceKind = null;
	View dialoglayout;
	LinearLayout takeOutButton;
	LinearLayout deliveryButton;

	TextView restaurantAddressTV;
	TextView restaurantNameTV;
	TextView tempoTV;
	TextView tempoEntregaTV;
	TextView tempoPreparoTV;
	TextView enderecoEntregaTV;
	TextView formaPgtoTV;
	TextView comentarioTV;
	TextView totalTV;
	TextView taxaEntregaTV;
	TextView subtotalTV;
	TextView subtotalLabel;
	TextView cupomTextView;
	TextView valorDescontoTextView;

	ProgressBar taxaProgressBar;

	Address address;
	Restaurant restaurant;
	FormaPgto formaPgto;
	Cupom cupom;
	String service;
	/**
	 * Service last accepted. service follows it after a successful switch, and the pending order
	 * is set back to it when a switch is refused or fails.
	 */
	String currentService;
	/**
	 * True only after a fee answer says the address is served. Any error, a 404 or a null body
	 * sets it false, and isEverythingOK rejects a delivery order while it is false.
	 */
	boolean isAddressOk = false;
	/**
	 * Last fee from the server; 0 when delivery is free, unknown or unavailable. It is added to
	 * totals only in the delivery layout.
	 */
	double taxaEntrega;
	/**
	 * Discount of the current coupon, recomputed by configuraLayout; 0 when no coupon applies.
	 */
	double descontoCupom;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these four distinct
	 * values.
	 */
	private final int ENDERECO_ACTIVITY = 1;
	private final int RESULT_CADASTRO = 2;
	private final int FORMA_PGTO_ACTIVITY = 3;
	private final int CREDIT_ACTIVITY = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirmation);

		FlurryUtils.confirmOrder(UserLogin.getInstance().getRestaurantID(this));
		// This static field outlives earlier screens, so a stale converted total is cleared before
		// this screen starts.
		totalExchange = "";

		service = UserLogin.getInstance().getPendingOrder().getService();

		restaurant = UserLogin.getInstance().getRestaurant(OrderConfirmationActivity.this);

		OnionUtil.setDisplayHomeAsUpEnabled(this, true);
		OnionUtil.actionBarSetTitle(this, restaurant.getName(), getString(R.string.step_two_confirmation));

		address = UserLogin.getInstance().getDefaultUserAddress(this);
		// Binds every view field used below, so it must run before the listeners are attached and
		// before taxaEntregaTV is written.
		configuraLayout(service);
		// Without an address, the fee text that configuraLayout emptied is replaced with
		// not-available. With an address, the fee is requested only for delivery.
		if (address != null) {
			if ("delivery".equalsIgnoreCase(service)) {
				calcularTaxa(address, "" + restaurant.getId());
			}
		} else {
			taxaEntregaTV.setText(R.string.not_available);
			isAddressOk = false;
		}

		editarFormaPagamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obterFormaPgto();
			}
		});

		layoutFormaPgto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obterFormaPgto();
			}
		});

		editarComentario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obterComentario();
			}
		});

		layoutComentario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obterComentario();
			}
		});

		editarEnderecoEntrega.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obterEndereco();
			}
		});

		layoutEnderecoEntrega.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obterEndereco();
			}
		});

		Button buttonEnviarPedido = (Button) findViewById(R.id.buttonEnviarPedido);
		buttonEnviarPedido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isEverythingOK shows its own alert on failure, so the click only returns.
				if (!isEverythingOK()) {
					return;
				}
				Intent i = new Intent();
				// The payment goes with every order. Address and fee are only attached when an
				// address exists, which can also be the case for take-out when the user has a
				// default address. The fee is sent as Gson JSON of a double, e.g. "7.5".
				if (!totalExchange.equals("")) {
					i.putExtra("totalExchange", totalExchange);
				}
				i.putExtra("comentario", comentarioTV.getText().toString());
				i.putExtra("payment", new Gson().toJson(formaPgto));
				if (address != null) {
					i.putExtra("delivery_address", new Gson().toJson(address));
					i.putExtra("taxa_entrega", new Gson().toJson(taxaEntrega));
				}
				if (cupom != null) {
					i.putExtra("cupom", new Gson().toJson(cupom));
				}
				// Only this path sets RESULT_OK; leaving with back or up gives the caller no
				// extras.
				setResult(RESULT_OK,i);
				OrderConfirmationActivity.this.finish();
			}
		});

		editarCupom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both coupon rows open the credits screen with the same origin extra, and its
				// answer arrives under CREDIT_ACTIVITY.
				Intent myCreditsIntent = new Intent(OrderConfirmationActivity.this, MyCreditsActivity.class);
				myCreditsIntent.putExtra("ORIGEM", "TELA_CARRINHO");
				startActivityForResult(myCreditsIntent, CREDIT_ACTIVITY);
			}
		});

		layoutCupom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myCreditsIntent = new Intent(OrderConfirmationActivity.this, MyCreditsActivity.class);
				myCreditsIntent.putExtra("ORIGEM", "TELA_CARRINHO");
				startActivityForResult(myCreditsIntent, CREDIT_ACTIVITY);
			}
		});

		// These must be bound before setServiceKindLinearLayout, which shows the row for the
		// current service.
		tipoServicoLayout = (LinearLayout) findViewById(R.id.tipoServicoLayout);
		tipoServicoDeliveryLayout = (LinearLayout) findViewById(R.id.tipoServicoDeliveryLayout);
		tipoServicoTakeOutLayout = (LinearLayout) findViewById(R.id.tipoServicoTakeOutLayout);

		currentService = UserLogin.getInstance().getPendingOrder().getService();
		setServiceKindLinearLayout(currentService);
		// Creates the dialog and finds its buttons, so it must come before
		// addServiceOnDialogServiceKind, which uses them.
		startDialogServiceKind();

		// Counts the non-indoor services; with only one there is nothing to switch to
		int counter = 0;
		// Example: services delivery, take-out and indoor give counter 2, so the switch link shows
		// and both dialog buttons are wired. A name other than these three still counts but adds
		// no button.
		for(int i = 0; i < restaurant.getServices_kind().size(); i++) {
			if(!restaurant.getServices_kind().get(i).getName().equals("indoor")) {
				if (restaurant.getServices_kind().get(i).getName().equals("take-out")) {
					addServiceOnDialogServiceKind("take-out");
				} else if (restaurant.getServices_kind().get(i).getName().equals("delivery")) {
					addServiceOnDialogServiceKind("delivery");
				}
				counter++;
			}
		}

		trocarTipoServico = (TextView) findViewById(R.id.trocarTipoServico);
		// A counter of 0 also reaches the else branch and makes the row clickable.
		if(counter == 1) {
			trocarTipoServico.setVisibility(View.GONE);
		} else {
			trocarTipoServico.setVisibility(View.VISIBLE);
			tipoServicoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogServiceKind.show();
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow acts like the back key.
			case android.R.id.home: {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Later checks overwrite title and message, so when several fail the alert shows the last one.
	 * Payment wins over address completeness, which wins over address text, which wins over
	 * region. For example, a delivery order with no address and no payment shows the payment
	 * message. Indoor orders skip every check, payment included.
	 */
	private boolean isEverythingOK() {
		if ("indoor".equalsIgnoreCase(service)) {
			return true;
		}

		String message = getString(R.string.msg_unfilled_field);
		String title = getString(R.string.msg_unfilled_info);
		boolean isEverythingOk = true;

		if ("delivery".equalsIgnoreCase(service)) {
			if (!isAddressOk) {
				title = getString(R.string.msg_invalid_address);
				message = getString(R.string.msg_unavailable_delivery_region);
				isEverythingOk = false;
			}
			if (enderecoEntregaTV.length() == 0) {
				title = getString(R.string.msg_unfilled_info);
				message = getString(R.string.msg_delivery_address_not_filled);
				isEverythingOk = false;
			}
			if (address == null || address.isNotComplete()) {
				title = getString(R.string.msg_unfilled_info);
				message = getString(R.string.msg_incomplete_address);
				isEverythingOk = false;
			}
		}

		// Payment is judged by the displayed text, which is filled only when a method comes back
		// from the selection screen and is cleared on a service switch.
		if (formaPgtoTV.length() == 0) {
			title = getString(R.string.msg_unfilled_info);
			message = getString(R.string.msg_payment_method_missing);
			isEverythingOk = false;
		}

		if (!isEverythingOk) {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setNeutralButton("OK", null)
					.show();
		}
		return isEverythingOk;
	}

	/**
	 * Rebinds the views and redraws the summary for the given service kind from the pending order,
	 * the current coupon and taxaEntrega. It runs at start, after a coupon change and after a
	 * service switch.
	 */
	private void configuraLayout(String serviceKind) {
		Order pendingOrder = UserLogin.getInstance().getPendingOrder();
		layoutTempo = (LinearLayout) findViewById(R.id.tempoLayout);
		layoutEnderecoEntrega = (LinearLayout) findViewById(R.id.enderecoEntregaLayout);
		editarEnderecoEntrega = (TextView) findViewById(R.id.editarEnderecoEntrega);
		layoutFormaPgto = (RelativeLayout) findViewById(R.id.formaPgtoLayout);
		layoutComentario = (RelativeLayout) findViewById(R.id.layoutComentario);
		editarFormaPagamento = (TextView) findViewById(R.id.editarFormaPagamento);
		editarComentario = (TextView) findViewById(R.id.editarComentario);
		layoutCupom = (LinearLayout) findViewById(R.id.cupomLayout);
		editarCupom = (TextView) findViewById(R.id.editarCupom);
		resumeCupom = (LinearLayout) findViewById(R.id.resumeCupom);
		resumeEntrega = (LinearLayout) findViewById(R.id.resumeEntrega);
		resumeSubTotal = (LinearLayout) findViewById(R.id.resumeSubTotal);

		SmartImageView restaurantIcon = (SmartImageView) findViewById(R.id.restaurant_icon);
		restaurantAddressTV = (TextView) findViewById(R.id.restaurant_address);
		restaurantNameTV = (TextView) findViewById(R.id.restaurante_name);

		subtotalLabel = (TextView) findViewById(R.id.subtotalLabel);
		subtotalTV = (TextView) findViewById(R.id.subtotalTextView);
		totalTV = (TextView) findViewById(R.id.totalTextView);
		tempoEntregaTV = (TextView) findViewById(R.id.tempoEntregaTextView);
		tempoPreparoTV = (TextView) findViewById(R.id.tempoPreparoTextView);
		tempoTV = (TextView) findViewById(R.id.tempoTextView);
		enderecoEntregaTV = (TextView) findViewById(R.id.enderecoEntregaTextView);
		taxaEntregaTV = (TextView) findViewById(R.id.taxaEntregaTextView);
		comentarioTV = (TextView) findViewById(R.id.comentarioTextView);
		formaPgtoTV = (TextView) findViewById(R.id.formaPgtoTextView);
		cupomTextView = (TextView) findViewById(R.id.cupomTextView);
		valorDescontoTextView = (TextView) findViewById(R.id.valorDescontoTextView);

		taxaProgressBar = (ProgressBar) findViewById(R.id.progressBarTaxaEntrega);

		restaurantIcon.setImageUrl(restaurant.getImgUrl(this));
		restaurantAddressTV.setText(restaurant.getEndereco());
		restaurantNameTV.setText(restaurant.getName());

		subtotalTV.setText(OnionUtil.convertPriceToString(pendingOrder.getTotal(), restaurant.getCurrency().getPrefix()));

		// The coupon methods take a float, so the total is narrowed here.
		float pedidoTotal = (float) pendingOrder.getTotal();

		// Coupon text and discount are reset first, so a removed or no longer valid coupon leaves
		// no discount behind.
		cupomTextView.setText("");
		valorDescontoTextView.setVisibility(View.GONE);
		resumeCupom.setVisibility(View.GONE);
		descontoCupom = 0;

		if (cupom != null) {
			// A coupon below its minimum is kept but adds no discount; the toast names the
			// minimum.
			if (cupom.isOrderValueEnough(pedidoTotal)) {
				cupomTextView.setText(cupom.getCoupon_code().toUpperCase());
				valorDescontoTextView.setVisibility(View.VISIBLE);
				descontoCupom = cupom.calculateDiscount(pedidoTotal);
				valorDescontoTextView.setText("- " + OnionUtil.convertPriceToString(descontoCupom, restaurant.getCurrency().getPrefix()));
				resumeCupom.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(OrderConfirmationActivity.this, getString(R.string.msg_coupon_only_valid_on) + " " +
						OnionUtil.convertPriceToString(cupom.getMinOrderFloat(), restaurant.getCurrency().getPrefix()) + ".", Toast.LENGTH_LONG).show();
			}
		}

		// Default total for any kind, replaced below for take-out and delivery.
		totalTV.setText(OnionUtil.convertPriceToString(pendingOrder.getTotal() + taxaEntrega - descontoCupom, restaurant.getCurrency().getPrefix()));
		totalStatic = (pendingOrder.getTotal() + taxaEntrega - descontoCupom);
		if (address != null) {
			if (address.getComplemento() != null && address.getComplemento().length() > 0) {
				enderecoEntregaTV.setText(address.getLogradouro() + ", " + address.getNumero() + " - " + address.getComplemento());
			} else {
				enderecoEntregaTV.setText(address.getLogradouro() + ", " + address.getNumero());
			}
		}
		// The fee text is cleared when no address is shown; onCreate then writes not-available in
		// that case.
		if (enderecoEntregaTV.length() == 0) {
			taxaEntregaTV.setText("");
		}

		String tempoEstimado = "";
		// Take-out leaves the fee out. For example, a 40 order with a 4 discount shows 36, even if
		// a fee was fetched earlier.
		if (serviceKind.equalsIgnoreCase("take-out")) {
			tempoEstimado = restaurant.getPreparation_time_takeout();

			tempoPreparoTV.setVisibility(View.VISIBLE);
			tempoEntregaTV.setVisibility(View.GONE);
			layoutEnderecoEntrega.setVisibility(View.GONE);
			layoutFormaPgto.setVisibility(View.VISIBLE);
			subtotalTV.setVisibility(View.GONE);
			subtotalLabel.setVisibility(View.GONE);

			totalTV.setText(OnionUtil.convertPriceToString(pendingOrder.getTotal() - descontoCupom, restaurant.getCurrency().getPrefix()));
			totalStatic = ((pendingOrder.getTotal() - descontoCupom));

			resumeEntrega.setVisibility(View.GONE);
			resumeSubTotal.setVisibility(View.GONE);
		}
		if (serviceKind.equalsIgnoreCase("delivery")) {
			// A null delivery time leaves the estimate empty, which hides the time row below.
			if (restaurant.getDelivery_time() != null) {
				tempoEstimado = restaurant.getDelivery_time();
			}

			tempoPreparoTV.setVisibility(View.GONE);
			tempoEntregaTV.setVisibility(View.VISIBLE);
			layoutEnderecoEntrega.setVisibility(View.VISIBLE);
			layoutFormaPgto.setVisibility(View.VISIBLE);
			subtotalTV.setVisibility(View.VISIBLE);
			subtotalLabel.setVisibility(View.VISIBLE);

			totalTV.setText(OnionUtil.convertPriceToString(pendingOrder.getTotal() + taxaEntrega - descontoCupom, restaurant.getCurrency().getPrefix()));
			totalStatic = ((pendingOrder.getTotal() + taxaEntrega - descontoCupom));

			resumeEntrega.setVisibility(View.VISIBLE);
			resumeSubTotal.setVisibility(View.VISIBLE);
		}

		// An estimate made only of blanks counts as empty once it is trimmed.
		tempoEstimado = tempoEstimado.trim();
		tempoTV.setText(tempoEstimado);

		if (tempoEstimado.length() == 0) {
			layoutTempo.setVisibility(View.GONE);
		} else {
			layoutTempo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The mode extra asks the selection screen to return the chosen method, which arrives under
	 * FORMA_PGTO_ACTIVITY.
	 */
	private void obterFormaPgto() {
		Intent i = new Intent(this, SelecionarFormaPgtoActivity.class);
		i.putExtra("mode", "retornar_forma_pgto");
		startActivityForResult(i, FORMA_PGTO_ACTIVITY);
	}

	/**
	 * The comment lives only in comentarioTV. The dialog starts with that text, Insert copies the
	 * edit back, and Cancel leaves it unchanged.
	 */
	private void obterComentario() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_insert_comment);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_inserir_comentario, null);
		builder.setView(dialogView);
		final EditText input = (EditText) dialogView.findViewById(R.id.editComentario);
		input.setText(comentarioTV.getText());
		builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String comentario = input.getText().toString();
				comentarioTV.setText(comentario);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Three routes: an incomplete address goes to the registration form with its CEP, a complete
	 * one goes to the address list, and no address opens an empty form. Answers arrive under
	 * RESULT_CADASTRO or ENDERECO_ACTIVITY.
	 */
	private void obterEndereco() {
		if (address != null) {
			if (address.isNotComplete()) {
				Intent i = new Intent();
				i.setClass(this, CadastroEnderecoActivity.class);
				i.putExtra("CEP", address.getCep());
				startActivityForResult(i, RESULT_CADASTRO);
			} else {
				Intent i = new Intent(this, MyAddressesActivity.class);
				i.putExtra("mode", "retornar_endereco");
				startActivityForResult(i, ENDERECO_ACTIVITY);
			}
		} else {
			Intent i = new Intent();
			i.setClass(this, CadastroEnderecoActivity.class);
			startActivityForResult(i, RESULT_CADASTRO);
		}
	}

	/**
	 * Gson target for the fee answer. Its fields match the JSON keys cep and taxa, and only taxa
	 * is read.
	 */
	private class Taxa {
		public String cep;
		public double taxa;
	}

	/**
	 * Requests the delivery fee for an address. Through its callbacks it updates taxaEntrega,
	 * isAddressOk, the fee view, the total and the pending order's fee.
	 */
	private void calcularTaxa(Address endereco, String id_restaurant) {
		// Dashes and spaces are removed, e.g. 12345-678 becomes 12345678.
		String cep = endereco.getCep().replace("-", "").replace(" ", "");
		Location location = endereco.getLocation(OrderConfirmationActivity.this);
		String latitude = "" + location.getLatitude();
		String longitude = "" + location.getLongitude();

		String url = OnionUtil.BASE_LARAVEL_URL + "restaurant/" +
				id_restaurant +
				"/taxa_entrega?latitude=" + latitude + "&longitude=" + longitude + "&cep=" + cep;

		INetworkResult callback = new INetworkResult() {
			@Override
			public void notifySuccess(String text) {
				try {
					Taxa taxa = (new Gson().fromJson(text, Taxa.class));
					isAddressOk = true;
					// Reset first, so a free or null answer does not keep a previous fee.
					taxaEntrega = 0;
					if (taxa != null) {
						// Zero and negative fees both count as free delivery and store 0 in the
						// pending order.
						if (taxa.taxa <= 0) {
							taxaEntregaTV.setText(R.string.free_delivery);
							UserLogin.getInstance().getPendingOrder().setTaxaEntrega(0);
						} else {
							taxaEntrega = taxa.taxa;
							taxaEntregaTV.setText(OnionUtil.convertPriceToString(taxaEntrega, restaurant.getCurrency().getPrefix()));
							UserLogin.getInstance().getPendingOrder().setTaxaEntrega(taxa.taxa);
						}
					} else {
						// A JSON null body means the fee is unknown, so the address is not taken
						// as served.
						taxaEntregaTV.setText(R.string.unavailable);
						isAddressOk = false;
					}
					taxaProgressBar.setVisibility(View.GONE);
					taxaEntregaTV.setVisibility(View.VISIBLE);
					// Total here is the order total plus the fee less the coupon, e.g. 50 + 7.5 - 5 = 52.5.
					totalTV.setText(OnionUtil.convertPriceToString(UserLogin.getInstance().getPendingOrder().getTotal() + taxaEntrega - descontoCupom,
							restaurant.getCurrency().getPrefix()));
					totalStatic = (UserLogin.getInstance().getPendingOrder().getTotal() + taxaEntrega - descontoCupom);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void notifyError(VolleyError error) {
				NetworkResponse response = error.networkResponse;
				// 404 means the restaurant does not deliver to this address
				if (response != null && response.statusCode == 404) {
					// The fee is set to 0 so the redrawn total leaves it out.
					taxaEntrega = 0;
					taxaEntregaTV.setText(R.string.unavailable);
					isAddressOk = false;
					taxaProgressBar.setVisibility(View.GONE);
					taxaEntregaTV.setVisibility(View.VISIBLE);
					totalTV.setText(OnionUtil.convertPriceToString(UserLogin.getInstance().getPendingOrder().getTotal() + taxaEntrega - descontoCupom,
							restaurant.getCurrency().getPrefix()));
					totalStatic = (UserLogin.getInstance().getPendingOrder().getTotal() + taxaEntrega - descontoCupom);
				} else {
					// No answer or another error: the fee is not known, so the address is not
					// taken as served until a new request succeeds.
					taxaEntregaTV.setText(R.string.not_available);
					isAddressOk = false;
					taxaProgressBar.setVisibility(View.GONE);
					taxaEntregaTV.setVisibility(View.VISIBLE);
					Toast.makeText(OrderConfirmationActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
				}
			}
		};

		// The progress bar takes the place of the fee text until a callback hides it again.
		taxaProgressBar.setVisibility(View.VISIBLE);
		taxaEntregaTV.setVisibility(View.GONE);
		// The request is asynchronous, so totals drawn before the answer arrives use the earlier
		// taxaEntrega.
		UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), callback, url, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ENDERECO_ACTIVITY && resultCode == RESULT_OK) {
			String enderecoJson = data.getStringExtra(Intent.EXTRA_TEXT);
			if (enderecoJson != null && enderecoJson.length() > 0) {
				Restaurant restaurant = UserLogin.getInstance().getRestaurant(this);
				address = (new Gson().fromJson(enderecoJson, Address.class));
				if (address != null) {
					// The fee is requested before the address text is set, and the total updates
					// only when the answer arrives.
					calcularTaxa(address, "" + restaurant.getId());
					if (address.getComplemento() != null && address.getComplemento().length() > 0) {
						enderecoEntregaTV.setText(address.getLogradouro() + ", " + address.getNumero() + " - " + address.getComplemento());
					} else {
						enderecoEntregaTV.setText(address.getLogradouro() + ", " + address.getNumero());
					}
				}
			}
		}
		if (requestCode == FORMA_PGTO_ACTIVITY && resultCode == RESULT_OK) {
			String formaPgtoJson = data.getStringExtra(Intent.EXTRA_TEXT);
			if (formaPgtoJson != null && formaPgtoJson.length() > 0) {

				formaPgto = (new Gson().fromJson(formaPgtoJson, FormaPgto.class));
				if (formaPgto != null) {
					String text = formaPgto.getName();
					// For cash, a change note is appended: a change value such as 50 adds the
					// change-for label and 50 after the name, while the not-needed value adds the
					// no-change label instead.
					if (text.contains(getString(R.string.payment_method_cash))) {
						if (formaPgto.getTrocoPara() != null && formaPgto.getTrocoPara().length() > 0) {
							if (!formaPgto.getTrocoPara().equalsIgnoreCase(getString(R.string.change_not_needed))) {
								text += " " + getString(R.string.change_for) + " " + formaPgto.getTrocoPara();
							} else {
								text += " " + getString(R.string.no_change_needed);
							}
						}
					}
					formaPgtoTV.setText(text);
					// A converted total belongs to the method it was asked for; any other method
					// starts from the base total again.
					totalExchange = "";
					// The base total in the restaurant's currency is shown first, and it stays if
					// the conversion request fails.
					totalTV.setText(OnionUtil.convertPriceToString(totalStatic, restaurant.getCurrency().getPrefix()));

					if (formaPgto.getCurrency() != null) {
						// Currencies are compared by id.
						if (formaPgto.getCurrency().getId() == restaurant.getCurrency().getId()) {
							totalTV.setText(OnionUtil.convertPriceToString(totalStatic, restaurant.getCurrency().getPrefix()));
						} else {
							// Payment in another currency: ask the server for the converted total
							INetworkResult callback = new INetworkResult() {
								@Override
								public void notifySuccess(String response) {
									try {
										JSONObject obj = new JSONObject(response);
										// The converted text uses the prefix from the answer, and
										// totalExchange keeps it for the send button.
										totalExchange = OnionUtil.convertPriceToString(obj.getDouble("value"), obj.getString("prefix"));
										totalTV.setText(totalExchange);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void notifyError(VolleyError error) { }
							};

							String url = OnionUtil.BASE_LARAVEL_URL + "exchange_value";
							Map<String, String> params = new HashMap<>();
							// Converts totalStatic from the restaurant's currency to the payment's
							// currency.
							params.put("id_currency_from", String.valueOf(UserLogin.getInstance().getRestaurant(this).getCurrency().getId()));
							params.put("id_currency_to", String.valueOf(formaPgto.getCurrency().getId()));
							params.put("value", String.valueOf(totalStatic));

							UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getApplicationContext(), callback, url, params);
						}
					}
				}
			}
		}
		if (requestCode == RESULT_CADASTRO && resultCode == RESULT_OK) {
			String enderecoJson = data.getStringExtra(Intent.EXTRA_TEXT);
			if (enderecoJson != null && enderecoJson.length() > 0) {
				// As on the list path, the new address gets its own fee request.
				address = (new Gson().fromJson(enderecoJson, Address.class));
				if (address != null) {
					calcularTaxa(address, "" + restaurant.getId());
					if (address.getComplemento() != null && address.getComplemento().length() > 0) {
						enderecoEntregaTV.setText(address.getLogradouro() + ", " + address.getNumero() + " - " + address.getComplemento());
					} else {
						enderecoEntregaTV.setText(address.getLogradouro() + ", " + address.getNumero());
					}
				}
			}
		}
		if (requestCode == CREDIT_ACTIVITY && resultCode == RESULT_OK) {
			// Cleared first, so an empty or unparseable answer leaves this screen without a
			// coupon.
			cupom = null;
			String json = data.getStringExtra(Intent.EXTRA_TEXT);
			if (json != null && !json.equalsIgnoreCase("")) {
				Cupom novoCupom = new Gson().fromJson(json, Cupom.class);
				if (novoCupom != null) {
					cupom = novoCupom;
					UserLogin.getInstance().getPendingOrder().setCupom(cupom);
				}
			} else {
				UserLogin.getInstance().getPendingOrder().setCupom(null);
			}
			// Recomputes the discount and totals for the service in effect.
			configuraLayout(service);
		}
	}

	/**
	 * Only delivery and take-out change the rows; any other kind leaves them as they are.
	 */
	private void setServiceKindLinearLayout(String serviceKind) {
		if (serviceKind.equals("delivery")) {
			tipoServicoDeliveryLayout.setVisibility(View.VISIBLE);
			tipoServicoTakeOutLayout.setVisibility(View.GONE);
		} else if (serviceKind.equals("take-out")) {
			tipoServicoDeliveryLayout.setVisibility(View.GONE);
			tipoServicoTakeOutLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reveals one dialog button and makes it request the switch; names other than the two kinds
	 * are ignored.
	 */
	private void addServiceOnDialogServiceKind(String service) {
		switch (service) {
			case "take-out":
				takeOutButton.setVisibility(View.VISIBLE);
				takeOutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						checkItensAvailability("take-out");
						dialogServiceKind.dismiss();
					}
				});
				break;
			case "delivery":
				deliveryButton.setVisibility(View.VISIBLE);
				deliveryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						checkItensAvailability("delivery");
						dialogServiceKind.dismiss();
					}
				});
				break;
		}
	}

	/**
	 * Asks the server whether the cart's items are available for the given service, and switches
	 * only when the reply has code 200.
	 */
	private void checkItensAvailability(final String service) {
		INetworkResult callback = new INetworkResult() {
			@Override
			public void notifySuccess(String response) {
				JSONObject msgModal;
				try {
					msgModal = new JSONObject(response);
					if (msgModal.getInt("code") == 200) {
						currentService = service;
						// The checks and later layouts follow the new service too.
						OrderConfirmationActivity.this.service = service;
						UserLogin.getInstance().getPendingOrder().setService(currentService);
						UserLogin.getInstance().setCurrentServiceKind(currentService);
						// Payment method, coupon and fee are cleared on a switch, so the user has to
						// choose them again for the new service; a delivery fee is asked again below.
						formaPgtoTV.setText("");
						formaPgto = null;
						cupomTextView.setText("");
						cupom = null;
						taxaEntrega = 0;
						UserLogin.getInstance().getPendingOrder().setTaxaEntrega(0);
						configuraLayout(currentService);
						setServiceKindLinearLayout(currentService);
						// The fee is requested only for delivery with an address; otherwise it
						// stays 0.
						if (currentService.equals("delivery") && address != null) calcularTaxa(address, "" + restaurant.getId());
					} else {
						// Refused: the pending order goes back to the service in effect, undoing
						// the change made before posting.
						UserLogin.getInstance().getPendingOrder().setService(currentService);
						UserLogin.getInstance().setCurrentServiceKind(currentService);
						String message = getString(R.string.error_submiting_order_try_again);
						// getString throws when a key is missing, so a reply without msg or title
						// skips the dialog and is only logged.
						if (msgModal.getString("msg") != null)
							message = msgModal.getString("msg");
						String title = "";
						if (msgModal.getString("title") != null)
							title = msgModal.getString("title");
						new AlertDialog.Builder(OrderConfirmationActivity.this)
								.setTitle(title)
								.setMessage(message)
								.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog closes after any reply, whether it parsed or not.
				dialogServiceKind.dismiss();
			}

			@Override
			public void notifyError(VolleyError error) {
				// As on a refusal, the pending order goes back to the service in effect.
				UserLogin.getInstance().getPendingOrder().setService(currentService);
				Toast.makeText(OrderConfirmationActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
			}
		};

		String url = OnionUtil.BASE_LARAVEL_URL + "check-items-service-availability";

		// The service is set on the pending order before serializing, so the posted order carries
		// the requested kind. The callbacks restore it when the switch does not happen.
		Order order = UserLogin.getInstance().getPendingOrder();
		order.setService(service);

		// The second argument is the kind stored in UserLogin, which changes only after an
		// accepted switch.
		OrderController.OrderToPost orderToPost = OrderController.OrderToPost.getOrderToPost(
				order, UserLogin.getInstance().getCurrentServiceKind(),
				UserLogin.getInstance().getRestaurant(OrderConfirmationActivity.this).getId().intValue(),
				UserLogin.getInstance().getUserID(OrderConfirmationActivity.this), null);
		String json = new Gson().toJson(orderToPost);
		JSONObject obj = null;
		try {
			// The round trip through JSONObject adds user_id to Gson's output; if the conversion
			// fails, the error is only logged.
			obj = new JSONObject(json);
			obj.put("user_id", UserLogin.getInstance().getUserID(OrderConfirmationActivity.this));
		} catch (Exception e) {
			e.printStackTrace();
		}

		UserLogin.getInstance().getHttpServer().postHttpJsonLaravelWithStatusCode(this, callback, url, obj, true);
	}

	/**
	 * Builds the service-kind dialog once. It is shown from the service row, and its buttons are
	 * wired later by addServiceOnDialogServiceKind.
	 */
	private void startDialogServiceKind() {
		// The Material dialog theme exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			dialogServiceKind = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).create();
		} else {
			dialogServiceKind = new AlertDialog.Builder(this).create();
		}
		LayoutInflater inflater = getLayoutInflater();
		dialoglayout = inflater.inflate(R.layout.list_service_kind, null);

		View titleView = getLayoutInflater().inflate(R.layout.custom_title_service_kind, null);
		dialogServiceKind.setCustomTitle(titleView);
		dialogServiceKind.setView(dialoglayout);
		// Returning false leaves every key to the dialog's default handling, so back still closes
		// it.
		dialogServiceKind.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				return false;
			}
		});

		takeOutButton = (LinearLayout) dialoglayout.findViewById(R.id.take_out_button);
		deliveryButton = (LinearLayout) dialoglayout.findViewById(R.id.delivery_button);
		TextView cancelButton = (TextView) dialoglayout.findViewById(R.id.tvCancelar);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogServiceKind.dismiss();
			}
		});
	}
}
