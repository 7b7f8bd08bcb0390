/*
 * Toolbar that shows connection, clock and, in full-screen windows, battery, settings and history
 * items, and reports taps on them as bit-valued item ids. The window's full-screen theme flag,
 * read once at construction, picks the layout and the gesture: full-screen reports items on long
 * press and hides the standard action menu, while other windows report them on a plain click. Each
 * clickable view carries its item id as a tag that the shared ClickHelper reads and passes to the
 * listener. Named color profiles pair a background with a foreground that tints every child
 * through a paint layer in dispatchDraw, and an optional PopupMenu anchored to the toolbar is
 * created lazily.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.Utility;

public class GInfoToolbar extends Toolbar {
   /**
    * Distinct single bits, so ids can be combined into masks; the connection and battery ids are
    * each set on both a text view and an image view.
    */
   public static final int ITEM_CLOCK      = 1 << 2;
   public static final int ITEM_BATTERY    = 1 << 3;
   public static final int ITEM_CONNECTION = 1 << 1;
   public static final int ITEM_HISTORY    = 1 << 0;
   public static final int ITEM_SETTINGS   = 1 << 4;
   public static final int ITEM_TOOLBAR    = 1 << 5;

   /**
    * Suggested keys for setColorProfile; any int can serve as a key.
    */
   public static final int COLOR_PROFILE_OFFLINE = 0;
   public static final int COLOR_PROFILE_ONLINE  = 1;

   private TextView          mTextConnection;
   private TextView          mTextClock;
   private TextView          mTextBattery;
   private ImageView         mImgBattery;
   private ImageView         mImgSettings;
   private ImageView         mImgConnection;
   private ImageView         mImgHistory;
   /**
    * Taken from the theme's windowFullscreen attribute, which counts as true when the theme leaves
    * it unset.
    */
   private boolean           mFullScreen;
   private ClickHelper       mClickHelper;
   private PopupMenu         mPopupMenu;
   private SparseArray<ColorProfile> mColorProfiles;
   private int               mColorProfile;
   private final Paint       mPaint;

   public GInfoToolbar(Context context) {
      this(context, null);
   }

   public GInfoToolbar(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public GInfoToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      TypedArray sysAttrs = getContext().obtainStyledAttributes(new int[] { android.R.attr.windowFullscreen });
      // The default true means a theme without the attribute gets the full-screen layout and
      // long-press selection.
      mFullScreen = sysAttrs.getBoolean(0, true);
      sysAttrs.recycle();

      View v = LayoutInflater.from(context).inflate(mFullScreen ? R.layout.toolbar_ginfo : R.layout.toolbar_ginfo_for_user, this);
      mClickHelper           = new ClickHelper();
      // Full-screen mode reports items only on long press; otherwise only a plain click reports
      // them.
      mClickHelper.mItemSelectionOnLongClick = mFullScreen;

      mTextConnection        = v.findViewById(R.id.ginfo_text_connection);
      mTextClock             = v.findViewById(R.id.ginfo_text_clock);

      // The root view gets the whole-toolbar id, so a tap outside the item views is still
      // reported.
      v.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_TOOLBAR);
      mTextConnection.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_CONNECTION);
      mTextClock.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_CLOCK);

      v.setOnClickListener(mClickHelper);
      mTextConnection.setOnClickListener(mClickHelper);
      mTextClock.setOnClickListener(mClickHelper);

      // Only the full-screen layout has battery, settings, connection-image and history views; in
      // the other mode these fields stay null and their setters return early.
      if(mFullScreen) {
         TypedArray attrsEx   = context.obtainStyledAttributes(attrs, R.styleable.GInfoToolbar);

         mTextBattery         = v.findViewById(R.id.ginfo_text_battery);
         mImgSettings         = v.findViewById(R.id.ginfo_img_settings);
         mImgBattery          = v.findViewById(R.id.ginfo_img_battery);
         mImgConnection       = v.findViewById(R.id.ginfo_img_connection);
         mImgHistory          = v.findViewById(R.id.ginfo_img_history);

         mTextBattery.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_BATTERY);
         mImgSettings.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_SETTINGS);
         mImgBattery.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_BATTERY);
         mImgConnection.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_CONNECTION);

         mTextBattery.setOnClickListener(mClickHelper);
         mImgSettings.setOnClickListener(mClickHelper);
         mImgBattery.setOnClickListener(mClickHelper);
         mImgConnection.setOnClickListener(mClickHelper);

         v.setOnLongClickListener(mClickHelper);
         mTextBattery.setOnLongClickListener(mClickHelper);
         mTextClock.setOnLongClickListener(mClickHelper);
         mTextConnection.setOnLongClickListener(mClickHelper);
         mImgSettings.setOnLongClickListener(mClickHelper);
         mImgBattery.setOnLongClickListener(mClickHelper);
         mImgConnection.setOnLongClickListener(mClickHelper);

         // The first attribute of the GInfoToolbar styleable decides whether history is shown; it
         // defaults to true, and when false the view is hidden and gets no tag or listeners.
         if(attrsEx.getBoolean(0, true)) {
            mImgHistory.setTag(R.id.TAG_TOOLBAR_ITEM_ID, ITEM_HISTORY);
            mImgHistory.setOnClickListener(mClickHelper);
            mImgHistory.setOnLongClickListener(mClickHelper);
         } else {
            mImgHistory.setVisibility(GONE);
         }

         attrsEx.recycle();
      }

      mPaint                 = new Paint();
      mColorProfiles         = new SparseArray<>();
   }

   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params) {
      super.addView(child, index, params);

      // Toolbar adds its ActionMenuView through addView, so hiding it here keeps standard menu
      // items off a full-screen toolbar.
      if(mFullScreen && child instanceof ActionMenuView) {
         child.setVisibility(GONE);
      }
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      // Children are drawn into a layer tinted with the active profile's text color
      canvas.saveLayer(null, mPaint, Canvas.ALL_SAVE_FLAG);
      super.dispatchDraw(canvas);
      // Restoring composites the layer through mPaint, which applies the active profile's SRC_ATOP
      // filter so every opaque child pixel takes the text color; before any profile is applied the
      // paint has no filter and children draw unchanged.
      canvas.restore();
   }

   public void setColorProfile(int profile, int backgroundColor) {
      // The foreground is derived from the background: a luminance from Utility.luminance below
      // 0.5 selects colorHeaderForegroundDark, anything else colorHeaderForeground. Storing a
      // profile does not apply it.
      mColorProfiles.put(profile, new ColorProfile(backgroundColor, getContext().getResources().getColor(Utility.luminance(backgroundColor) < 0.5d ? R.color.colorHeaderForegroundDark : R.color.colorHeaderForeground)));
   }

   public void setColorProfile(int profile, int backgroundColor, int foregroundColor) {
      mColorProfiles.put(profile, new ColorProfile(backgroundColor, foregroundColor));
   }

   public void applyColorProfile(int profile) {
      ColorProfile colorProfile = mColorProfiles.get(profile);

      // An unknown profile id leaves background, tint and the remembered profile unchanged.
      if(colorProfile != null) {
         mColorProfile = profile;
         setBackgroundColor(colorProfile.color);
         mPaint.setColorFilter(new PorterDuffColorFilter(colorProfile.textColor, PorterDuff.Mode.SRC_ATOP));
      }
   }

   /**
    * Re-applies the last successfully applied profile; mColorProfile starts at 0, so before any
    * apply this uses whatever profile is stored under 0, or does nothing.
    */
   public void applyColorProfile() {
      applyColorProfile(mColorProfile);
   }

   public void setOnItemSelectedListener(OnItemSelectedListener listener) {
      mClickHelper.mOnItemSelectedListener = listener;
   }

   public void setConnectionText(String text) {
      mTextConnection.setText(text);
   }

   public void setConnectionText(@StringRes int textResId) {
      mTextConnection.setText(textResId);
   }

   public void setClockText(String text) {
      mTextClock.setText(text);
   }

   public void setConnectionLevel(int percentage, int type) {
      // Null in the non-full-screen layout, where the call does nothing.
      if(mImgConnection == null) {
         return;
      }

      // Levels map to quarter buckets with inclusive upper bounds: 25 gives the 25 icon, 26
      // through 50 the 50 icon, and anything above 75 the full icon; any type other than mobile or
      // Wi-Fi shows the no-signal icon whatever the percentage.
      switch(type) {
         case ConnectivityManager.TYPE_MOBILE: {
            if(percentage <= 25) {
               mImgConnection.setImageResource(R.drawable.ic_scellular_25);
            } else if(percentage <= 50) {
               mImgConnection.setImageResource(R.drawable.ic_scellular_50);
            } else if(percentage <= 75) {
               mImgConnection.setImageResource(R.drawable.ic_scellular_75);
            } else {
               mImgConnection.setImageResource(R.drawable.ic_scellular_full);
            }
            break;
         }

         case ConnectivityManager.TYPE_WIFI: {
            if(percentage <= 25) {
               mImgConnection.setImageResource(R.drawable.ic_swifi_25);
            } else if(percentage <= 50) {
               mImgConnection.setImageResource(R.drawable.ic_swifi_50);
            } else if(percentage <= 75) {
               mImgConnection.setImageResource(R.drawable.ic_swifi_75);
            } else {
               mImgConnection.setImageResource(R.drawable.ic_swifi_full);
            }
            break;
         }
         default: {
            mImgConnection.setImageResource(R.drawable.ic_swifi_none);
            break;
         }
      }
   }

   public void setBatteryLevel(int percentage, boolean charging) {
      setBatteryLevel(percentage, charging, false);
   }

   public void setBatteryLevel(int percentage, boolean charging, boolean hide) {
      if(mImgBattery == null) {
         return;
      }

      // A reading of 0 while not charging is treated as no battery data and hides both views, just
      // like an explicit hide.
      if(hide || (percentage == 0 && !charging)) {
         mTextBattery.setVisibility(GONE);
         mImgBattery.setVisibility(GONE);
      } else {
         mTextBattery.setVisibility(VISIBLE);
         mImgBattery.setVisibility(VISIBLE);

         mTextBattery.setText(String.format("%s%%", percentage));

         if(charging) {
            mImgBattery.setImageResource(R.drawable.ic_sbattery_charge_full);
         } else {
            // While charging the level is still shown as text but the icon is always the charging
            // one; otherwise the icon steps at 20, 30, 50, 60, 80 and 90, so 55 shows the 60 icon.
            if(percentage <= 20) {
               mImgBattery.setImageResource(R.drawable.ic_sbattery_20);
            } else if(percentage <= 30) {
               mImgBattery.setImageResource(R.drawable.ic_sbattery_30);
            } else if(percentage <= 50) {
               mImgBattery.setImageResource(R.drawable.ic_sbattery_50);
            } else if(percentage <= 60) {
               mImgBattery.setImageResource(R.drawable.ic_sbattery_60);
            } else if(percentage <= 80) {
               mImgBattery.setImageResource(R.drawable.ic_sbattery_80);
            } else if(percentage <= 90) {
               mImgBattery.setImageResource(R.drawable.ic_sbattery_90);
            } else{
               mImgBattery.setImageResource(R.drawable.ic_sbattery_full);
            }
         }
      }
   }

   /**
    * Created once and reused, so repeated inflatePopupMenu calls add to the same menu; end gravity
    * is applied only where setGravity exists, from API 24.
    */
   private void ensurePopupMenu() {
      if(mPopupMenu == null) {
         mPopupMenu = new PopupMenu(getContext(), this);

         if(Build.VERSION.SDK_INT >= 24) {
            mPopupMenu.setGravity(Gravity.END);
         }
      }
   }

   public void inflatePopupMenu(@MenuRes int menuResId) {
      ensurePopupMenu();
      mPopupMenu.inflate(menuResId);
   }

   public void setOnPopupMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
      ensurePopupMenu();
      mPopupMenu.setOnMenuItemClickListener(listener);
   }

   /**
    * Does nothing until a menu has been inflated or a listener set.
    */
   public void showPopupMenu() {
      if(mPopupMenu != null) {
         mPopupMenu.show();
      }
   }

   interface OnItemSelectedListener {
      void onItemSelected(int item);
   }

   private static class ClickHelper implements View.OnClickListener, View.OnLongClickListener {
      OnItemSelectedListener mOnItemSelectedListener;
      boolean                mItemSelectionOnLongClick;

      @Override
      public void onClick(View v) {
         // In full-screen mode plain clicks are ignored entirely; the cast expects every view
         // wired to this helper to carry an Integer tag.
         if(!mItemSelectionOnLongClick && mOnItemSelectedListener != null) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            mOnItemSelectedListener.onItemSelected((Integer) v.getTag(R.id.TAG_TOOLBAR_ITEM_ID));
         }
      }

      @Override
      public boolean onLongClick(View v) {
         // Returning true consumes the long press in full-screen mode even with no listener;
         // otherwise false lets the view treat it as not handled.
         if(mItemSelectionOnLongClick) {
            if(mOnItemSelectedListener != null) {
               v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
               mOnItemSelectedListener.onItemSelected((Integer) v.getTag(R.id.TAG_TOOLBAR_ITEM_ID));
            }

            return true;
         }
         return false;
      }
   }

   /**
    * Background color plus the tint color used for all child content.
    */
   private static class ColorProfile {
      int color;
      int textColor;

      ColorProfile(int color, int textColor) {
         this.color = color;
         this.textColor = textColor;
      }
   }
}
