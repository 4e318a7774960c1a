/*
 * MenuAdapter supplies a list view with one row per Item from the list given at construction. It
 * reads the restaurant's ordering flag and currency prefix once from UserLogin, and every row uses
 * them. getView inflates or recycles a row, caches its child views in a MenuViewHolder kept as the
 * row's tag, then fills in the name, short description, price and thumbnail. Tapping the thumbnail
 * opens a DetalheDialog. Tapping the add button, or the whole row when ordering is on, shows
 * either a closed notice or the order dialog, and also sends analytics events.
 */
package br.onion.cardapio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import br.onion.R;
import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Item;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.image.SmartImageView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	/**
	 * Used by getView to build DetalheDialog and AlertDialog instances. On the order path it is
	 * also cast to MenuActivity, so rows can only place orders when the adapter was built from a
	 * MenuActivity whose application is OnionMenu.
	 */
	private Context			mContext;
	private List<Item>		menu;
	private LayoutInflater	mInflater;
	/**
	 * Reassigned on every getView call, so it only points at the holder of the row currently being
	 * bound. Listeners never read it.
	 */
	private MenuViewHolder	holder;
	private boolean 		liked;
	/**
	 * Snapshot taken in the constructor. When false, rows get no click listener and the add button
	 * is hidden.
	 */
	private boolean			makeOrder;
	private String			price_prefix;


	/**
	 * UserLogin must return a restaurant with a currency for this context, because both are
	 * dereferenced here. Later changes to the restaurant do not update makeOrder or price_prefix.
	 */
	public MenuAdapter(Context context, List<Item> list) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		menu = list;
		Restaurant restaurant = UserLogin.getInstance().getRestaurant(context);
		makeOrder = restaurant.getMake_order();
		price_prefix = restaurant.getCurrency().getPrefix();
	}

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public Object getItem(int position) {
		return menu.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item if the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams") @SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a new row is inflated and searched with findViewById. Recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.object_menu, null);
			holder = new MenuViewHolder();
			holder.menuName = (TextView) convertView.findViewById(R.id.menuobject_label);
			holder.menuSmallDescription = (TextView) convertView.findViewById(R.id.menuobject_description);
			holder.menuPrice = (Button) convertView.findViewById(R.id.menuobject_price);
			holder.menuPriceLeft = (Button) convertView.findViewById(R.id.menuobject_price_left);
			holder.menuImage = (SmartImageView) convertView.findViewById(R.id.menuobject_image);
			holder.btnAdd = (ImageButton)convertView.findViewById(R.id.menuobject_add);

			convertView.setTag(holder);

		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}
		
		// The listeners below capture this item as final. Rebinding a recycled row replaces the
		// previous item's listeners on the same views.
		final Item item = menu.get(position);
		holder.menuName.setText(item.getName());
		holder.menuSmallDescription.setText(OnionUtil.formatSmall(item.getSmallDescription()));
		final String priceStr = item.getPriceStr(price_prefix);


		holder.menuPrice.setText(priceStr);

		// img_url is sized from the image height and goes to the detail dialog, while the row
		// thumbnail is sized from the thumbnail width.
		int imageHeight = OnionUtil.getImgHeight(mContext);
		final String img_url = OnionUtil.getUrlImage(item.getImg(), OnionUtil.getUrlImageSize(imageHeight));
		int imageWidth = OnionUtil.getImgWidthThumb(mContext);
		holder.menuImage.setImageUrl(OnionUtil.getUrlImage(item.getImg(), OnionUtil.getUrlImageSize(imageWidth)));
		holder.menuImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				DetalheDialog dialog = new DetalheDialog(mContext, item.getName(), img_url);
				dialog.show();
				// menu.get(position) is read when the tap happens, so it reflects the list at that
				// moment.
				FlurryUtils.itemDetail(UserLogin.getInstance().getRestaurantID(mContext), menu.get(position).getId()+"");
			}
		});

		holder.btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acceptance is checked at tap time, not from the constructor snapshot, so a
				// restaurant that stops accepting orders shows the closed notice.
				if (!UserLogin.getInstance().getRestaurant(mContext).isAcceptingOrder()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.we_are_closed_title)
							.setMessage(R.string.we_are_closed_body_not_order)
							.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The OK button only dismisses the dialog.
									return;
								}
							});

					// Create the AlertDialog object and show it
					builder.create().show();
				}
				else {
					// Throws ClassCastException if the context is not a MenuActivity.
					MenuActivity activity = (MenuActivity)mContext;
					OnionUtil.createOrderItemDialog(mContext, item, activity);
					// FLURRY CLICK_ADD_ITEM
					FlurryUtils.clickAddItem(UserLogin.getInstance().getRestaurant(mContext).getId()+"", item.getId()+"", "LIST_ITEM");
					// The application must be OnionMenu to get the tracker. The event label joins
					// the restaurant name and the item name.
					Tracker tracker = ((OnionMenu) ((MenuActivity) mContext).getApplication())
							.getTracker(OnionMenu.TrackerName.APP_TRACKER);
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Pedido")
							.setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(mContext).getName() + "- item: " + item.getName())
							.setAction("Add dialog")
							.build());
				}
			}
		});
		
		// With ordering off, the add button is hidden and the row itself stays unclickable.
		if (makeOrder) {
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Repeats the add button's logic so that tapping anywhere on the row opens the
					// same order dialog. Unlike the button, this path sends no
					// FlurryUtils.clickAddItem event.
					if (!UserLogin.getInstance().getRestaurant(mContext).isAcceptingOrder()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.we_are_closed_title)
								.setMessage(R.string.we_are_closed_body_not_order)
								.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});

						// Create the AlertDialog object and show it
						builder.create().show();
					} else {
                        MenuActivity activity = (MenuActivity) mContext;
                        OnionUtil.createOrderItemDialog(mContext, item, activity);

                        Tracker tracker = ((OnionMenu) ((MenuActivity) mContext).getApplication())
                                .getTracker(OnionMenu.TrackerName.APP_TRACKER);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Pedido")
                                .setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(mContext).getName() + "- item: " + item.getName())
                                .setAction("Add dialog")
                                .build());
                    }
				}
			});
		} else {
			holder.btnAdd.setVisibility(View.GONE);
		}
		
		return convertView;

	}

	/**
	 * Caches a row's child views so that rebinding skips the lookups.
	 */
	static class MenuViewHolder {
		private TextView	menuName;
		private TextView	menuSmallDescription;
		private TextView	menuPrice;
		private TextView	menuPriceLeft;
		private SmartImageView menuImage;
		private ImageButton btnAdd;
	}
}
