/*
 * Feeds a list of OptionItem rows to a ListView for the option dialogs, showing each item's value
 * as the title and its subtitle when not null. Whether any item has an icon is decided once, in
 * the constructor. If so, every row keeps an icon slot, left INVISIBLE for items without one so
 * the text columns line up; otherwise the slot is GONE. A static ViewDecorator gets the last word
 * on each row's views.
 */
package lorrevel.corelib.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lorrevel.bemtv.R;
import lorrevel.corelib.FontUtils;

public class OptionsAdapter extends BaseAdapter {
	
	public static final String REGULAR_FONT_PATH = "ubuntu/ubuntu-r.ttf";

	/**
	 * Set through setViewDecorator and read by every adapter instance in getView, so one call
	 * restyles all option lists.
	 */
	static ViewDecorator viewDecorator = null;
	
	final List<OptionItem> options;

	/**
	 * Computed once from the list given to the constructor; later changes to that list do not
	 * update it.
	 */
	boolean hasIcons = false;
	
	public OptionsAdapter(List<OptionItem> options) {
		this.options = options;
		for(OptionItem o:options) {
			if (o.hasIcon()) {
				hasIcons = true;
				break;
			}
		}
	}
	
	public static void setViewDecorator(ViewDecorator decorator) {
		viewDecorator = decorator;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int index) {
		return options.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		// A recycled row is reused as is; every text, visibility and icon below is set again so
		// nothing from its previous item shows through.
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_options, parent, false);
		}

		TextView optionName = (TextView) view.findViewById(R.id.optionName);
		TextView optionValue = (TextView) view.findViewById(R.id.optionValue);
		
		FontUtils.applyFont(optionName, REGULAR_FONT_PATH);
		FontUtils.applyFont(optionValue, REGULAR_FONT_PATH);
		
		OptionItem item = options.get(index);
		String title = item.getValue();
		String subtitle = item.getSubtitle();
				
		optionName.setText(title);
					
		if (subtitle != null) {
			optionValue.setText(subtitle);
			optionValue.setVisibility(View.VISIBLE);
		} else {
			optionValue.setVisibility(View.GONE);
		}
		
		ImageView imageView = (ImageView) view.findViewById(R.id.optionIcon);
		if (hasIcons) {
			if (item.hasIcon()) {
				imageView.setImageResource(item.getIconResource());
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
		} else {
			imageView.setVisibility(View.GONE);
		}
		
		if (viewDecorator != null) viewDecorator.decorate(imageView, optionName, optionValue);
		
		return view;
	}

	public interface ViewDecorator {
		public void decorate(ImageView imageView, TextView nameView, TextView valueView);
	}	
	
}
