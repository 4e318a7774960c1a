/*
 * Supplies grid cells for categories, each showing an image loaded from a URL and the category
 * name. The two-argument constructor copies the given list with available categories first and
 * unavailable ones after. getCount, getView, getItemId and getListCategory all work on that
 * reordered copy, so a position refers to it and not to the caller's list. getView reuses recycled
 * cells through a holder kept in the view tag and greys out cells of unavailable categories.
 */
package br.onion.cardapio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.onion.R;
import br.onion.model.Category;
import br.onion.util.OnionUtil;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Category> listCategory;
	/**
	 * Reassigned on every getView call to the holder of the cell being bound, so it only describes
	 * that cell during the call.
	 */
	private CategoryViewHolder holder;

	static class CategoryViewHolder {
		private SmartImageView categoryImage;
		private TextView categoryDescription;
	}

	public CategoryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public CategoryAdapter(Context context, List<Category> categories) {
		mInflater = LayoutInflater.from(context);

		// Two passes keep each group in its input order: for A available, B unavailable, C
		// available the result is A, C, B.
		listCategory = new ArrayList<>();
		// Put first category that are available
		for (int i = 0; i < categories.size(); ++i) {
			if (categories.get(i).isAvailable()) {
				listCategory.add(categories.get(i));
			}
		}
		for (int i = 0; i < categories.size(); ++i) {
			if (!categories.get(i).isAvailable()) {
				listCategory.add(categories.get(i));
			}
		}
	}

	@Override
	public int getCount() {
		return listCategory.size();
	}

	public List<Category> getListCategory() {
		return listCategory;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.object_category, null);

			holder = new CategoryViewHolder();
			holder.categoryDescription = (TextView) convertView.findViewById(R.id.gridobject_text);
			holder.categoryImage = (SmartImageView) convertView.findViewById(R.id.gridobject_image);
			// Storing the holder in the tag lets recycled cells skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}

		Category category = listCategory.get(position);

		String url = OnionUtil.getUrlImage( category.getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidthThumb(convertView.getContext())) );
		holder.categoryImage.setImageUrl(url);
		holder.categoryDescription.setText(category.getName());
		// Both branches set background, image filter and text color, because a recycled cell keeps
		// the previous category's styling.
		if (!category.isAvailable()) {
			convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.gray_color_filter));
			holder.categoryImage.setColorFilter(new PorterDuffColorFilter(convertView.getContext().getResources().getColor(R.color.gray_color_filter), PorterDuff.Mode.SRC_ATOP));
			holder.categoryDescription.setTextColor(Color.parseColor("#666666"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			// DARKEN against white keeps the darker value of each channel, so the image shows
			// unchanged while the earlier grey filter is replaced.
			holder.categoryImage.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.DARKEN));
			holder.categoryDescription.setTextColor(Color.parseColor("#000000"));
		}

		return convertView;
	}
}
