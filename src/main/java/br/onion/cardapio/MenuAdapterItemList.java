/*
 * MenuAdapterItemList supplies a list view with one row per Item, using the list layout. It reads
 * the restaurant's ordering flag and currency prefix once at construction. getView inflates or
 * recycles a row and caches its views, up to three tags and two separators, in a MenuViewHolder
 * stored as the row's tag. It then shows or hides each optional part per item: tags, short
 * description, a struck-through previous price and the image. Because rows are recycled, every
 * optional view is explicitly set to shown or hidden on each bind. Tapping the image opens a
 * DetalheDialog. When ordering is on, tapping the row shows either a closed notice or the order
 * dialog and sends an analytics event.
 */
package br.onion.cardapio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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

/**
 * Adapter do menu com o layout de lista
 */
public class MenuAdapterItemList extends BaseAdapter {

	/**
	 * Used to build dialogs and convert dp to pixels. The order path casts it to MenuActivity.
	 */
	private Context			mContext;
	private List<Item> menu;
	private LayoutInflater	mInflater;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound.
	 */
	private MenuViewHolder	holder;
	private boolean 		liked;
    /**
     * Read once in the constructor. When false, rows get no click listener.
     */
    private boolean         makeOrder;
    private String          price_prefix;

	/**
	 * UserLogin must return a restaurant with a currency for this context, because both are
	 * dereferenced here.
	 */
	public MenuAdapterItemList(Context context, List<Item> list) {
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
		// The id is the position, not the item's own id.
		return position;
	}

    @SuppressLint("InflateParams") @SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Views are looked up only when a row is first inflated. Recycled rows take the cached
			// holder from their tag.
			convertView = mInflater.inflate(R.layout.object_menu_item_list, null);
			holder = new MenuViewHolder();
			holder.menuName = (TextView) convertView.findViewById(R.id.item_list_name);
			holder.menuSmallDescription = (TextView) convertView.findViewById(R.id.item_list_description);
			holder.menuImage = (SmartImageView) convertView.findViewById(R.id.item_list_image);
			holder.menuPreviousPrice = (TextView) convertView.findViewById(R.id.item_list_previous_price);
			holder.menuCurrentPrice = (TextView) convertView.findViewById(R.id.item_list_current_price);

            // Strikethrough
            holder.menuPreviousPrice.setPaintFlags(holder.menuPreviousPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            //Tags
            holder.tags = new TextView[3];
            // These three ids fix the layout's capacity at three tags. The loop below relies on
            // both arrays having exactly these lengths.
            holder.tags[0] = (TextView) convertView.findViewById(R.id.item_tag1);
            holder.tags[1] = (TextView) convertView.findViewById(R.id.item_tag2);
            holder.tags[2] = (TextView) convertView.findViewById(R.id.item_tag3);

            //Tag Separators
            holder.tagsSeparator = new TextView[2];
            holder.tagsSeparator[0] = (TextView) convertView.findViewById(R.id.tags_separator1);
            holder.tagsSeparator[1] = (TextView) convertView.findViewById(R.id.tags_separator2);

			convertView.setTag(holder);

		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}
		
		// The listeners below capture this item as final, so a recycled row's listeners are
		// replaced on each bind.
		final Item item = menu.get(position);

        //Verifica se deve mostrar as tags aqui
        LinearLayout tagsLayout = (LinearLayout) convertView.findViewById(R.id.tags);
        // A null tag list hides the whole tag row. An empty list keeps the row visible, but all
        // three tags and both separators end up hidden.
        if(item.getTags_user() != null) {
            tagsLayout.setVisibility(View.VISIBLE);
            //Prepara as tags (limita o tamanho)
            for (int i = 0; i < 3; ++i) {
                // Every slot is hidden first and shown again only if the item has a tag at that
                // index, which clears whatever a recycled row displayed before. For example, two
                // tags show tags[0], tags[1] and tagsSeparator[0]. Tags after the third are not
                // shown.
                holder.tags[i].setVisibility(View.GONE);

                if (i < 2) {
                    holder.tagsSeparator[i].setVisibility(View.GONE);
                }

                if (i < item.getTags_user().size()) {
                    // Upper-casing uses the default locale.
                    String tagName = item.getTags_user().get(i).getDescricao().toUpperCase();
                    holder.tags[i].setVisibility(View.VISIBLE);
                    holder.tags[i].setText(tagName);

                    // Separator i-1 goes before every tag except the first, so it sits between
                    // tags i-1 and i.
                    if (i - 1 >= 0) {
                        holder.tagsSeparator[i - 1].setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            tagsLayout.setVisibility(View.GONE);
        }

		holder.menuName.setText(item.getName());

        // getSmallDescription must not be null. replaceAll treats the system line separator as a
        // regular expression and removes every match.
        if(item.getSmallDescription().equals("")){
            holder.menuSmallDescription.setVisibility(View.GONE);
        } else {
            holder.menuSmallDescription.setVisibility(View.VISIBLE);
            holder.menuSmallDescription.setText(item.getSmallDescription().replaceAll(System.getProperty("line.separator"),""));
        }

        holder.menuCurrentPrice.setText(item.getPriceStr(price_prefix));

        // A non-empty no-discount price is shown struck through, and the current price gets no top
        // padding. Otherwise the previous price is hidden and the current price gets 8 dp of top
        // padding, converted to pixels.
        if(!"".equals(item.getFormattedNoDiscountPrice(price_prefix))) {
            holder.menuCurrentPrice.setPadding(0, 0, 0, 0);
            holder.menuPreviousPrice.setPaintFlags(holder.menuPreviousPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.menuPreviousPrice.setText(item.getFormattedNoDiscountPrice(price_prefix));
            holder.menuPreviousPrice.setVisibility(View.VISIBLE);
        } else {
            holder.menuCurrentPrice.setPadding(0, OnionUtil.getDpAsPixel(mContext, 8), 0, 0);
            holder.menuPreviousPrice.setVisibility(View.GONE);
        }

		// img_url is sized from the image height and goes to the detail dialog. The thumbnail uses
		// a width-based size.
		int imageHeight = OnionUtil.getImgHeight(mContext);
		final String img_url = OnionUtil.getUrlImage(item.getImg(), OnionUtil.getUrlImageSize(imageHeight));
		// When the image value is "0", the image is hidden and no click listener is attached to
		// it. getImg must not be null.
		if (item.getImg().equalsIgnoreCase("0")){
	        holder.menuImage.setVisibility(View.GONE);
		}
		else {
			holder.menuImage.setVisibility(View.VISIBLE);
			int imageWidth = OnionUtil.getImgWidthThumb(mContext);
			holder.menuImage.setImageUrl(OnionUtil.getUrlImage(item.getImg(), OnionUtil.getUrlImageSize(imageWidth)));
	
	        holder.menuImage.setOnClickListener(new OnClickListener() {
	
	            @Override
	            public void onClick(View view) {
	                DetalheDialog dialog = new DetalheDialog(mContext, item.getName(), img_url);
	                dialog.show();
	                // menu.get(position) is read at tap time.
	                FlurryUtils.itemDetail(UserLogin.getInstance().getRestaurantID(mContext), menu.get(position).getId()+"");
	
	            }
	        });
		}

		// When makeOrder is false, rows have no click handling at all.
		if (makeOrder) {
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Acceptance is checked at tap time rather than from the constructor snapshot.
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
                        // Throws ClassCastException unless the context is a MenuActivity. The
                        // tracker lookup below also requires its application to be OnionMenu.
                        MenuActivity activity = (MenuActivity) mContext;
                        OnionUtil.createOrderItemDialog(mContext, item, activity);

                        Tracker tracker = ((OnionMenu) ((MenuActivity) mContext).getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Pedido")
                                .setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(mContext).getName() + "- item: " + item.getName())
                                .setAction("Add dialog")
                                .build());
                    }

                }
            });
		}
		
		
		return convertView;

	}

	/**
	 * Caches a row's child views. The tag arrays are created once per inflated row and reused on
	 * every rebind.
	 */
	static class MenuViewHolder {
		private TextView menuName;
		private TextView menuSmallDescription;
		private TextView menuCurrentPrice;
        private TextView menuPreviousPrice;
		private SmartImageView menuImage;
        private TextView[] tags; //Array com as tags (até 3)
        private TextView[] tagsSeparator; //Simbolos que separam as tags
	}
}
