/*
 * Binds achievement records to recycler rows, showing each one's title, condition, progress bar,
 * progress text and points, along with a light or dark icon. A record counts as finished when its
 * used count equals its required count and that count is above zero; that state picks the button
 * background, icon and text style. Clicks on a row's check button reach the ViewActionListener
 * together with the row's adapter position.
 */
package valneria.viewcontroller.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lib.valneria.R;

import valneria.listener.ViewActionListener;
import valneria.model.ShopItem;
import valneria.utils.AppUtils;

import java.util.List;

public class AchievementAdapter extends RecyclerView.Adapter {
	private Context context;
	List<ShopItem> items;
	/**
	 * Copied into each holder when it is created, so setListener must be called before rows are
	 * built; holders that already exist keep the old listener.
	 */
	ViewActionListener listener;

	public AchievementAdapter(Context context, List<ShopItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public MsgHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		MsgHolder holder =  new MsgHolder(LayoutInflater.from(context).inflate(R.layout.item_achievement, viewGroup, false));
		holder.setListener(listener);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder headerHolder, int i) {
		MsgHolder holder = (MsgHolder) headerHolder;
		// Both counts are stored as strings and must parse as integers, or binding throws.
		int pTimes = Integer.parseInt(items.get(i).getPersonUseTimes());
		int uTimes = Integer.parseInt(items.get(i).getUsedTimes());
		// A zero requirement is never finished: 0 of 0 counts as undone, while 3 of 3 counts as
		// done.
		boolean finished = pTimes == uTimes && pTimes > 0;//是否完成成就
		String unit = items.get(i).getUnit();
		StringBuffer progressText = new StringBuffer();
		// 此成就的标题
		holder.title.setText(items.get(i).getTitle());
		// 條件
		holder.message.setText(items.get(i).getCommit());
		// 此成就的進度
		progressText.append(uTimes).append(unit).append("/").append(pTimes).append(unit);
		holder.progressText.setText(progressText);
		// 此成就的最大進度
		holder.progressBar.setMax(pTimes);
		// 此成就可獲得的點數
		holder.pointText.setText(items.get(i).getPoint());

		if (finished) {
			holder.checkButton.setBackgroundResource(R.drawable.rounded_border_button_achievement);
			holder.pointText.setTextColor(Color.parseColor("#ffffff"));
			holder.signIcon.setImageResource(R.drawable.achievement_checked);
			// This replaces the points text set above, so finished rows show a done label instead
			// of the points.
			holder.pointText.setText("完成");
			// The context is cast to Activity here, so this adapter must be created with an
			// Activity.
			holder.pointText.setTextSize(AppUtils.dpToPx((Activity) context, 5));

		} else {
			holder.checkButton.setBackgroundResource(R.drawable.rounded_border_button_achievement_undo);
			holder.pointText.setTextColor(ContextCompat.getColor(context, R.color.colorLightBlue));
			holder.signIcon.setImageResource(R.drawable.achievement_plus);
			holder.pointText.setTextSize(AppUtils.dpToPx((Activity) context, 7));
		}
		// Finished records use the light image and unfinished ones the dark image; the matching
		// default drawable covers loading, failed loads and empty URLs.
		String imgUrl = finished ? items.get(i).getImgLight() : items.get(i).getImgDark();
		int defaultResource = finished ? R.drawable.achievement_icon_bg_done : R.drawable.achievement_icon_bg_undo;
		if (!imgUrl.isEmpty()) {
			Glide.with(context).load(AppUtils.toFullUrl(imgUrl))
					.placeholder(defaultResource)
					.error(defaultResource)
					.into(holder.icon);
		} else {
			holder.icon.setImageResource(defaultResource);
		}

		holder.progressBar.setProgress(uTimes);
		// The progress is set after the maximum so the new max is already in place when the value
		// is applied.
		holder.progressBar.postInvalidate();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setListener(ViewActionListener listener) {
		this.listener = listener;
	}

	class MsgHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView icon;
		ImageView signIcon;
		TextView title;
		TextView message;
		TextView pointText;
		TextView progressText;
		ProgressBar progressBar;
		RelativeLayout checkButton;
		ViewActionListener listener;

		public MsgHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.iv_icon);
			title = (TextView) view.findViewById(R.id.tv_title);
			message = (TextView) view.findViewById(R.id.tv_msg);
			progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
			progressText = (TextView) view.findViewById(R.id.tv_progress);
			checkButton = (RelativeLayout) view.findViewById(R.id.btn_check);
			signIcon = (ImageView) view.findViewById(R.id.iv_sign);
			pointText = (TextView) view.findViewById(R.id.tv_point);
			checkButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				// The position is read at click time so it still matches the data after rows move.
				listener.onClick(v, getAdapterPosition());
			}
		}

		void setListener(ViewActionListener listener) {
			this.listener = listener;
		}
	}
}
