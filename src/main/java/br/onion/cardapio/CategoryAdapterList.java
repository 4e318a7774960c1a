/*
 * Supplies text rows for categories, each with the category name and its item count. As in the
 * grid adapter, the two-argument constructor builds a reordered copy with available categories
 * first and both groups in input order. Every position used by getCount, getView and
 * getListCategory indexes that copy. Rows are recycled through a holder in the view tag, and
 * unavailable categories get a grey background and a darker grey name.
 */
package br.onion.cardapio;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.onion.R;
import br.onion.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapterList extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Category> listCategory;
	private CategoryViewHolder holder;

	static class CategoryViewHolder {
		private TextView categoryName;
		private TextView categoryCountItens;
	}

	public CategoryAdapterList(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public CategoryAdapterList(Context context, List<Category> categories) {
		mInflater = LayoutInflater.from(context);

		listCategory = new ArrayList<Category>();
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.object_category_list, null);

			// The holder caches both TextViews so reused rows skip findViewById.
			holder = new CategoryViewHolder();
			holder.categoryName = (TextView) convertView.findViewById(R.id.category_list_name);
			holder.categoryCountItens = (TextView) convertView.findViewById(R.id.category_list_count_itens);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}

		Category category = listCategory.get(position);

		holder.categoryName.setText(category.getName());
		// A category with 12 items shows "12 >".
		holder.categoryCountItens.setText(category.totalItens() + " >");
		// Each branch resets the background and the name color, since a recycled row keeps
		// whatever the last category set.
		if (!category.isAvailable()) {
			convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.gray_color_filter));
			holder.categoryName.setTextColor(Color.parseColor("#666666"));
		} else {
			// View.setBackground exists only from API level 16, so older devices get a plain white
			// color instead of the drawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackground(convertView.getContext().getResources().getDrawable(R.drawable.items_bg_white));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			holder.categoryName.setTextColor(Color.parseColor("#000000"));
		}

		return convertView;
	}
}
