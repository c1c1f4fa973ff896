/*
 * Binds rows of a feed-entry Cursor into a RecyclerView and mixes banner ad slots and one trailing
 * footer row in among them. getItemCount, isAdPosition and getCursorPosition together map each
 * adapter position to an ad slot, the footer or a cursor row, using the configured list of ad
 * positions. That list is read in ascending order and treated as 1-based. onCreateViewHolder picks
 * a holder by view type. onBindViewHolder then fills content rows from the current cursor row,
 * moves a banner from the list given to setBannerAds into an ad card, or leaves the footer as it
 * is. Clicks go to one registered ItemClickListener with the adapter position, not the cursor
 * position.
 */
package com.obvovia.rss.reader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.GlobalConstants;
import com.obvovia.rss.reader.util.HtmlUtils;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.AdView;

/**
 * Uses a Cursor to retrieve query results
 * 
 */
public class FeedCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

	/**
	 * Parses pub_date values stored as text; a value in another layout raises ParseException in
	 * onBindViewHolder and is then shown unchanged.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * Output pattern for the date view: day, short month name, then 24-hour time.
	 */
	DateFormat dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);
	/**
	 * View types returned by getItemViewType; the footer check runs before the ad check.
	 */
	private final static int AD_TYPE = 2;
	private final static int CONTENT_TYPE = 1;
	private final static int FOOTER_TYPE = 3;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * Both flags are read from shared preferences once, in the constructor; being public, they can
	 * be changed later and then apply to rows bound afterwards.
	 */
	public boolean mShowImages;
	public boolean mShowTitleOnly;
	private ItemClickListener mClickListener;
	/**
	 * The loops in getCursorPosition and getItemCount stop at the first entry past the target, so
	 * entries must be ascending; entry n marks adapter position n-1 as an ad slot.
	 */
	private List<Integer> mAdPositions;
	private LinearLayout.LayoutParams mLayoutParams;

	/**
	 * The ad slot with index i, counting from 0, shows element i; slots without a matching element
	 * are hidden.
	 */
	private List<AdView> mBannerAds = new ArrayList<AdView>();

	/**
	 * The caller's list is stored, not copied, so later changes to it show on the next bind.
	 */
	public void setBannerAds(List<AdView> bannerAds) {
		this.mBannerAds = bannerAds;
	}

    public FeedCursorAdapter(Context context, Cursor c) {
		super(context, c);
		mImageLoader = ImageLoader.getInstance();

		mLayoutParams = new LinearLayout.LayoutParams(0, 0);
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		mShowImages = PreferenceHandler.isShowImagesInListSet(sharedPref, context);
		mShowTitleOnly = PreferenceHandler.showTitleOnly(sharedPref, context);
		// Cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead of 4 for
		// ARGB_8888) and subsampled by an integer factor; resetViewBeforeLoading clears a recycled
		// ImageView before the new image arrives.
		mOptions = new DisplayImageOptions.Builder()
		        .cacheInMemory(true)
		        .cacheOnDisk(true)
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		        .resetViewBeforeLoading(true)
		        .build();
		
		mAdPositions = Arrays.asList(GlobalConstants.BANNER_AD_POSITIONS);
	}
	
	@Override
	public int getCursorPosition(int position){
        // Calculate the position in the Cursor by subtracting the total number of ad banner
        // positions up to, and including, the target position.
        int subtract = 0;
        // With entries 3 and 10, position 5 passes 3 and stops at 10, so subtract is 1 and the
        // cursor row is 4; position 2 stops at once and maps to row 2.
        for (int adPosition : mAdPositions) {
            if (position < adPosition) {
                break;
            }
            ++subtract;
        }
        return (position - subtract);
	}
		
	/**
	 * The result of moveToPosition is ignored, so a position past the last row leaves the cursor
	 * after it; a null or closed cursor is returned unmoved.
	 */
	public Cursor getItem(int position) {
		if(!(this.getCursor() == null)  && !this.getCursor().isClosed() ){
			this.getCursor().moveToPosition(getCursorPosition(position));
		}
		return this.getCursor();
	}
	
	@Override
	public int getItemCount() {    
		// Return the current number of Cursor-based loaded items and ad banner slots.
        int itemCount = super.getItemCount();
        // An empty cursor gives no rows at all, not even the footer.
        if(itemCount == 0){
        	return 0;
        }else if(itemCount >0 && itemCount < mAdPositions.get(0)){
        	// With fewer rows than the first ad entry, one ad slot follows the last row, then the
        	// footer: with first entry 3 and one cursor row, the rows are content, ad, footer.
        	return (itemCount + 2);
        }else{
            int adCount = 0;
            for (int adPosition : mAdPositions) {
                // An ad counts while its slot, adPosition-1, falls within the rows so far, earlier
                // ads included. With entries 3 and 10 and 8 cursor rows, 8 < 2 fails and 9 < 9
                // fails, so adCount is 2 and the total is 11: ads at 2 and 9, footer at 10.
                if ((itemCount + adCount) < (adPosition -1)) {
                    break;
                }
                ++adCount;
            }

            // Return the total number of all items, ad banner positions and the footer.
            return (itemCount + adCount + 1);
        }
        
	}
	

	@Override
	public int getItemViewType(int position) {
	    // Testing the footer first keeps the last row from ever being treated as an ad.
	    if (position == this.getItemCount()-1) {
	        return FOOTER_TYPE;
	    }else if (isAdPosition(position)) {
	        // Return the ad item view type for positions containing ad banners.
	        return AD_TYPE;
	    }
	    // Return the content item view type for other positions.
	    return CONTENT_TYPE;
	}
	
	@Override
	public boolean isAdPosition(int position) {
		// size is the row count without the footer; the first branch is the short-list case of
		// getItemCount, where the single ad sits just before the footer.
		int size = this.getItemCount()-1;
		if(size >0 &&  size < mAdPositions.get(0) && size == (position + 1) ) {
			return true;
		}else if(size < mAdPositions.get(0)){
			return false;
		}else if(mAdPositions.contains(position + 1)) {
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Holds the views of one content row and forwards taps to mClickListener with the adapter
	 * position, which counts ad and footer rows. Callers map it to a cursor row with getItem or
	 * getCursorPosition. getBindingAdapterPosition returns RecyclerView.NO_POSITION while the row
	 * is unbound.
	 */
	public class FeedItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
		 TextView titleView;
		 TextView dateView;
		 TextView feedNameView;
		 ImageView imageView;
		 ImageView starredImageView;

	    FeedItemHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.rss_item_title);
			dateView = view.findViewById(R.id.rss_item_date);
			feedNameView = view.findViewById(R.id.rss_item_feed);
			starredImageView = view.findViewById(R.id.rss_item_starred);
			imageView = view.findViewById(R.id.rss_item_image);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		 @Override
		public void onClick(View v) {
	        if (mClickListener != null) mClickListener.onClick(v, getBindingAdapterPosition());
	    }

		@Override
		public boolean onLongClick(View v) {
			if (mClickListener != null) mClickListener.onLongClick(v, getBindingAdapterPosition());
			// Returning true consumes the long press.
			return true;
		}
	}
	
	/**
	 * Wraps the card container that a banner AdView is moved into on each bind.
	 */
	class BannerAdViewHolder extends RecyclerView.ViewHolder {
	    ViewGroup adCardView;

	    BannerAdViewHolder(View view) {
	      super(view);
	      adCardView = itemView.findViewById(R.id.ad_card_view);
	    }
	  }
	
	/**
	 * The footer binds no data; it only reports clicks at its adapter position, the last one.
	 */
	public class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		public FooterViewHolder(View itemView) {
		    super(itemView);
		    itemView.setOnClickListener(this);
	    }
	    @Override
	    public void onClick(View view) {
	        if (mClickListener != null) mClickListener.onClick(view, getBindingAdapterPosition());
	    }
	}

	@Override	
	@SuppressLint("Range")
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
		// The branch is chosen by getItemViewType, so the holder cast matches only if
		// onCreateViewHolder built that type for this position.
		if (getItemViewType(position) == CONTENT_TYPE) {	
			FeedItemHolder holder = (FeedItemHolder)viewHolder;
			
			// Theme colors need an Activity context, so the adapter must be created with one; read
			// entries switch both colors to gray.
			int textColor = ThemeUtils.getThemeColor((Activity) getContext(), R.attr.textTitleColor);
			int textColorBold = ThemeUtils.getThemeColor((Activity) getContext(), R.attr.textTitleColorBold);
			int read = cursor.getInt(cursor.getColumnIndex("read"));
			if (read > 0) {
				textColor = Color.GRAY;
				textColorBold = Color.GRAY;
			}
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String titleStyled = "";
			
			if (title != null) {
				// fromHtml plus toString leaves plain text without markup; titleEndPos is measured
				// on that text, so the spans below cover exactly the title.
				titleStyled = Html.fromHtml(title).toString();				
			}		
			int titleEndPos = titleStyled.length();

			
			SpannableString allDescription;
			String description = cursor.getString(cursor.getColumnIndex("description"));
			// An empty or missing description falls back to the content column.
			if(description==null || description.isEmpty()){
				description = cursor.getString(cursor.getColumnIndex("content"));
			}
			if(mShowTitleOnly){
				allDescription = new SpannableString(titleStyled);
			}else{
				String descriptionStyled = "";
				if (description != null) {
					description = HtmlUtils.stripUnhandledTags(HtmlUtils.stripTags(description));
					// Only the first 500 characters are parsed, which bounds the work per row.
					descriptionStyled = Html.fromHtml(description.substring(0, Math.min(description.length(), 500))).toString();
				}
				allDescription = new SpannableString(titleStyled + " - " + descriptionStyled);
			}
			// In title-only mode the third span covers an empty range at the end.
			allDescription.setSpan(new StyleSpan(Typeface.BOLD), 0, titleEndPos, 0);
			allDescription.setSpan(new ForegroundColorSpan(textColorBold), 0, titleEndPos, 0);
			allDescription.setSpan(new ForegroundColorSpan(textColor), titleEndPos, allDescription.length(), 0);
			
			holder.titleView.setText(allDescription);
			
			String date = cursor.getString(cursor.getColumnIndex("pub_date"));
			String presentationDate = date;
			if(date != null){
				try {
					// On a parse error the raw pub_date text is shown.
					Date entryDate = df.parse(date);				
					if(entryDate != null){
						presentationDate = dateTimeShortFormat.format(entryDate); 
					}					
				} catch (ParseException e) {
					Log.e("DATE PARSING", "Error parsing date..");
				}
				holder.dateView.setTextColor(textColor);
				holder.dateView.setText(presentationDate);
			}
			
			String feedName = cursor.getString(cursor.getColumnIndex("feed_name"));
			allDescription.setSpan(new ForegroundColorSpan(textColorBold), 0, titleEndPos, 0);
			holder.feedNameView.setTextColor(textColor);
			holder.feedNameView.setText(feedName);
			
			try {
				if (mShowImages) {
					String image = cursor.getString(cursor.getColumnIndex("image"));
					// Hiding first keeps a recycled row from showing the previous entry's image
					// while this one loads or if it fails.
					holder.imageView.setVisibility(View.GONE);
					if(image != null && !image.isEmpty()){
						// A relative or protocol-relative path is resolved as a browser would. A
						// missing or malformed link throws, and the outer catch hides the image.
						if(!image.startsWith("http")){
							// Relative image path: resolve it against the entry link
							String url = cursor.getString(cursor.getColumnIndex("link"));
							URL aURL = new URL(url);
							image = new URL(aURL, image).toString();
						}		
						// The listener captures this holder and sets the image's visibility when
						// loading ends.
						mImageLoader.displayImage(image, holder.imageView, mOptions, new SimpleImageLoadingListener() {
						       @Override
						       public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						           if(loadedImage.getHeight() < 21){ // treat tiny images as missing
						        	   holder.imageView.setVisibility(View.GONE);
						           }else{
						        	   holder.imageView.setVisibility(View.VISIBLE);   
						        	   super.onLoadingComplete(imageUri, view, loadedImage);					        	   
						           }
						       }
						       
						       @Override
						       public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						           holder.imageView.setVisibility(View.GONE);
						           super.onLoadingFailed(imageUri, view, failReason);
						       }
						   });
					}
					
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				holder.imageView.setVisibility(View.GONE);
			}

			int starred = cursor.getInt(cursor.getColumnIndex("starred"));
			// Any starred value above 0 shows the filled star.
			holder.starredImageView.setImageDrawable(starred > 0 ? ContextCompat.getDrawable(getContext(), R.drawable.starred) : ContextCompat.getDrawable(getContext(), R.drawable.unstarred));
	    } else if (getItemViewType(position) == FOOTER_TYPE) {
	    	FooterViewHolder holder = (FooterViewHolder)viewHolder;
    		return;	  
	    } else if (getItemViewType(position) == AD_TYPE) {
	    	BannerAdViewHolder holder = (BannerAdViewHolder)viewHolder;
	        // The result counts ad entries at or before this position, so it indexes mBannerAds
	        // from 0: with entries 3 and 10, positions 2 and 9 give 0 and 1.
	        int adPosition = position - getCursorPosition(position);
	        ViewGroup adCardView = holder.adCardView;

	        // With no banner at this index, the card is hidden below instead.
	        if (!mBannerAds.isEmpty() && mBannerAds.size() > adPosition) {
				try{
		            View bannerAdView = mBannerAds.get(adPosition);

		            adCardView.setVisibility(View.VISIBLE);

		            // Remove any ad view the card still holds.
		            if (adCardView.getChildCount() > 0) {
		              adCardView.removeAllViews();
		            }

		            // Remove the banner ad from its previous parent if present.
		            if (bannerAdView.getParent() != null) {
		              ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
		            }

		            // A View can have only one parent, and addView throws IllegalStateException
		            // otherwise, which is why the detach above comes first; returning skips the
		            // hiding step.
		            adCardView.addView(bannerAdView);
		            return;
				}catch(IndexOutOfBoundsException e){
				}
	        }
	        // Hide the ad placeholder.
	        adCardView.setVisibility(View.GONE);
	    }

	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == AD_TYPE) {
			View adCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_ad, parent, false);
			return new BannerAdViewHolder(adCardView);
		}else if (viewType == FOOTER_TYPE) {
			View footerItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_fragment_listview_footer, parent, false);
			
		    return new FooterViewHolder(footerItemView);
		}else{
			// Inflated with no parent, so the row root's layout attributes are not applied against
			// the RecyclerView.
			@SuppressLint("InflateParams") View rssRowView = View.inflate(parent.getContext(), R.layout.main_fragment_item_list, null);		
			return new FeedItemHolder(rssRowView);
		}
	}
	
	// allows clicks events to be caught
	public void setClickListener(ItemClickListener itemClickListener) {
		// Only one listener is kept; a later call replaces it, and null turns click handling off.
		this.mClickListener = itemClickListener;
	}

	// Callback for item clicks and long clicks
	public interface ItemClickListener {
		/**
		 * position is the adapter position, ad and footer rows included.
		 */
		void onClick(View view, int position);
		void onLongClick(View view, int position);
	}

}
