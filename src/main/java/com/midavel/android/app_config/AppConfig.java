/*
 * Holds the app's look-and-feel settings as a tree of nested static classes whose public volatile
 * fields carry a @Value annotation naming their config key and optional rules (value class,
 * deprecation, discard, fallback). The annotation has runtime retention, so code can find each key
 * by reflection and write the matching field. Every field starts as null, 0, false or
 * EMPTY_COLOR_VALUE, so a setting that was never filled can be recognized. Observers register in
 * one set and are told through notifyConfigurationObservers after a change. Static helpers turn a
 * color or bitmap setting into a Drawable, with the color winning, and map a fill-mode string to
 * BackgroundDrawable.FillMode.
 */
package com.midavel.android.app_config;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.midavel.android.AppActivity;
import com.midavel.android.graphics.BackgroundDrawable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AppConfig {

  /**
   * Transparent black doubles as the "no color set" marker, so a color configured as exactly
   * 0x00000000 is treated as unset; the background helpers then fall through to the image.
   */
  public static final int EMPTY_COLOR_VALUE = 0x00000000;

  /**
   * Matched case-sensitively by getBackgroundFillMode; any other string, such as "Stretch" or
   * "tile", ends up as REPEAT there.
   */
  public static final String BACKGROUND_FILL_MODE_STRETCH = "stretch";
  public static final String BACKGROUND_FILL_MODE_REPEAT = "repeat";
  public static final String BACKGROUND_FILL_MODE_CROP = "crop";

  /**
   * Each section stays null until it is populated, so readers must null-check a section before
   * reading its fields.
   */
  @Value(name = "buttons")
  public volatile Buttons buttons = null;

  @Value(name = "controller_settings")
  public volatile ControllerSettings controllerSettings = null;

  @Value(name = "table")
  public volatile Table table = null;

  @Value(name = "button_badge")
  public volatile ButtonBadge buttonBadge = null;

  @Value(name = "notification_badge")
  public volatile NotificationBadge notificationBadge = null;

  @Value(name = "pull_down")
  public volatile PullDown pullDown = null;

  @Value(name = "notification_icons")
  public volatile NotificationIcons notificationIcons = null;

  @Value(name = "category_switcher")
  public volatile CategorySwitcher categorySwitcher = null;

  @Value(name = "sliding_panel")
  public volatile SlidingPanel slidingPanel = null;

  @Value(name = "native_input_panel")
  public volatile NativeInputPanel nativeInputPanel = null;

  @Value(name = "slider")
  public volatile Slider slider = null;

  public static class Buttons {

    @Value(name = "stretchable")
    public volatile Stretchable stretchable = null;

    public static class Stretchable {

      @Value(name = "flag")
      public volatile boolean flag = false;

      @Value(name = "main_position_horizontal")
      public volatile float mainPositionHorizontal = 0.0f;

      @Value(name = "main_position_vertical")
      public volatile float mainPositionVertical = 0.0f;
    }

    /**
     * The Dictionary holds Object values, so valueClass records that its entries are bitmaps.
     */
    @Value(name = "type", valueClass = Bitmap.class)
    public volatile Dictionary types = null;

    @Value(name = "button_width")
    public volatile float buttonWidth = 0.0f;

    @Value(name = "button_height")
    public volatile float buttonHeight = 0.0f;

    @Value(name = "main_background_image")
    public volatile Bitmap mainBackgroundImage = null;

    /**
     * An int field alone cannot tell a color from a number; valueClass = Color.class marks it as a
     * color.
     */
    @Value(name = "text_color", valueClass = Color.class)
    public volatile int textColor = EMPTY_COLOR_VALUE;

    @Value(name = "android_use_square_buttons")
    public volatile boolean useSquareButtons = false;

    @Value(name = "android_use_button_separator")
    public volatile boolean useButtonSeparator = false;

    @Value(name = "android_button_separator_color", valueClass = Color.class)
    public volatile int squareButtonSeparatorColor = EMPTY_COLOR_VALUE;

  }

  public static class ControllerSettings {

    public static class LoadingBackground {

      @Value(name = "color", valueClass = Color.class)
      public volatile int color = EMPTY_COLOR_VALUE;

      /**
       * Rule paths are full dotted keys starting at "config.", built from the name values of each
       * enclosing field; this one ties the image to the sibling color key, which createBackground
       * also prefers when set.
       */
      @Value(discardInPresenseOf = "config.controller_settings.loading_background.color", name = "image")
      public volatile Bitmap image = null;

      /**
       * The fallback names the portrait image key for when no landscape image is given;
       * createBackgroundConsideringLandscapeOrientation passes landscapeImage on with no null
       * check of its own.
       */
      @Value(discardInPresenseOf = "config.controller_settings.loading_background.color", fallback = "config.controller_settings.loading_background.image", name = "image_landscape")
      public volatile Bitmap imageLandscape = null;

      @Value(name = "fill_mode")
      public volatile String fillMode = null;

    }

    public static class MainBackground {

      @Value(name = "color", valueClass = Color.class)
      public volatile int color = EMPTY_COLOR_VALUE;

      @Value(discardInPresenseOf = "config.controller_settings.main_background.color", name = "image")
      public volatile Bitmap image = null;

      @Value(discardInPresenseOf = "config.controller_settings.main_background.color", fallback = "config.controller_settings.main_background.image", name = "image_landscape")
      public volatile Bitmap imageLandscape = null;

      @Value(name = "fill_mode")
      public volatile String fillMode = null;

    }

    public static class NavigationBarBackground {

      /**
       * The deprecationGroup string is shared with navigationBarImage and navigationBarImageLarge,
       * which ties the old navigation bar keys into one group.
       */
      @Value(deprecatedBy = "config.controller_settings.navigation_bar_background.color", deprecationGroup = "navbar-old-images", name = "color", valueClass = Color.class)
      public volatile int color = EMPTY_COLOR_VALUE;

      @Value(discardInPresenseOf = "config.controller_settings.navigation_bar_background.color", name = "image")
      public volatile Bitmap image = null;

      @Value(discardInPresenseOf = "config.controller_settings.navigation_bar_background.color", fallback = "config.controller_settings.navigation_bar_background.image", name = "image_large")
      public volatile Bitmap imageLarge = null;

    }

    public static class ToolbarBackground {

      @Value(deprecatedBy = "config.controller_settings.toolbar_background.color", deprecationGroup = "toolbar-old-images", name = "color", valueClass = Color.class)
      public volatile int color = EMPTY_COLOR_VALUE;

      @Value(discardInPresenseOf = "config.controller_settings.toolbar_background.color", name = "image")
      public volatile Bitmap image = null;

      @Value(discardInPresenseOf = "config.controller_settings.toolbar_background.color", fallback = "config.controller_settings.toolbar_background.image", name = "image_large")
      public volatile Bitmap imageLarge = null;

    }

    @Value(name = "main_background")
    public volatile MainBackground mainBackground = null;

    @Value(name = "loading_background")
    public volatile LoadingBackground loadingBackground = null;

    @Value(name = "navigation_bar_background")
    public volatile NavigationBarBackground navigationBarBackground = null;

    @Value(name = "toolbar_background")
    public volatile ToolbarBackground toolbarBackground = null;

    @Value(name = "title_color", valueClass = Color.class)
    public volatile int titleColor = EMPTY_COLOR_VALUE;

    /**
     * Flat navigation bar and toolbar image keys; each deprecatedBy points to the nested
     * *_background key that replaces it, and the group string matches the color field in that
     * nested class.
     */
    @Value(deprecatedBy = "config.controller_settings.navigation_bar_background.image", deprecationGroup = "navbar-old-images", name = "navigation_bar_image")
    public volatile Bitmap navigationBarImage = null;

    @Value(deprecatedBy = "config.controller_settings.navigation_bar_background.image_large", deprecationGroup = "navbar-old-images", name = "navigation_bar_image_large")
    public volatile Bitmap navigationBarImageLarge = null;

    @Value(deprecatedBy = "config.controller_settings.toolbar_background.image", deprecationGroup = "toolbar-old-images", name = "toolbar_bar_image")
    public volatile Bitmap toolbarBarImage = null;

    @Value(deprecatedBy = "config.controller_settings.toolbar_background.image_large", deprecationGroup = "toolbar-old-images", name = "toolbar_bar_image_large")
    public volatile Bitmap toolbarBarImageLarge = null;

    @Value(name = "show_notification")
    public volatile boolean showNotification = false;

    @Value(name = "indicator_offset")
    public volatile float indicatorOffset = 0.0f;

  }

  public static class Table {

    public static class CellBackground {

      @Value(name = "color", valueClass = Color.class)
      public volatile int color = EMPTY_COLOR_VALUE;

      @Value(discardInPresenseOf = "config.table.cell_background.color", name = "image")
      public volatile Bitmap image = null;

    }

    @Value(name = "cell_background")
    public volatile CellBackground cellBackground = null;

    /**
     * The older flat cell keys; both share one group string and point to the cell_background keys
     * that replace them.
     */
    @Value(deprecatedBy = "config.table.cell_background.color", deprecationGroup = "config.table.background_cell_*", name = "background_cell_color", valueClass = Color.class)
    public volatile int backgroundCellColor = EMPTY_COLOR_VALUE;

    /**
     * Mirrors the new pair: the old image key is tied to the old color key in the same way that
     * cell_background.image is tied to cell_background.color.
     */
    @Value(deprecatedBy = "config.table.cell_background.image", deprecationGroup = "config.table.background_cell_*", discardInPresenseOf = "config.table.background_cell_color", name = "background_cell_image")
    public Bitmap backgroundCellImage = null;

    @Value(name = "row_height")
    public volatile float rowHeight = 0.0f;

    /**
     * When row_height_large is absent, the fallback points to row_height, so large screens reuse
     * the normal height.
     */
    @Value(fallback = "config.table.row_height", name = "row_height_large")
    public volatile float rowHeightLarge = 0.0f;

    @Value(name = "sections_text_color", valueClass = Color.class)
    public volatile int sectionsTextColor = EMPTY_COLOR_VALUE;

    @Value(name = "sections_background_color", valueClass = Color.class)
    public volatile int sectionsBackgroundColor = EMPTY_COLOR_VALUE;

    @Value(name = "cell_text_color", valueClass = Color.class)
    public volatile int cellTextColor = EMPTY_COLOR_VALUE;

    @Value(name = "cell_detail_text_color", valueClass = Color.class)
    public volatile int cellDetailTextColor = EMPTY_COLOR_VALUE;

  }

  public static class ButtonBadge {

    @Value(name = "radius")
    public volatile float radius = 0.0f;

    @Value(name = "background_color", valueClass = Color.class)
    public volatile int backgroundColor = EMPTY_COLOR_VALUE;

    @Value(name = "text_color", valueClass = Color.class)
    public volatile int textColor = EMPTY_COLOR_VALUE;
    @Value(name = "border_color", valueClass = Color.class)
    public volatile int borderColor = EMPTY_COLOR_VALUE;

    @Value(name = "show_frame")
    public volatile boolean showFrame = false;

    @Value(name = "show_shining")
    public volatile boolean showShining = false;

  }

  public static class NotificationBadge {

    @Value(name = "radius")
    public volatile float radius = 0.0f;

    @Value(name = "background_color", valueClass = Color.class)
    public volatile int backgroundColor = EMPTY_COLOR_VALUE;

    @Value(name = "text_color", valueClass = Color.class)
    public volatile int textColor = EMPTY_COLOR_VALUE;
    @Value(name = "border_color", valueClass = Color.class)
    public volatile int borderColor = EMPTY_COLOR_VALUE;

    @Value(name = "show_frame")
    public volatile boolean showFrame = false;

    @Value(name = "show_shining")
    public volatile boolean showShining = false;

  }

  public static class PullDown {

    public static class Background {

      @Value(name = "color", valueClass = Color.class)
      public volatile int color = EMPTY_COLOR_VALUE;

      @Value(discardInPresenseOf = "config.pull_down.background.color", name = "image")
      public volatile Bitmap image = null;
    }

    @Value(name = "background")
    public volatile Background background = null;

    @Value(name = "icon")
    public volatile Bitmap icon = null;

    /**
     * Unlike the other colors, the arrow color is kept as a String rather than an int color.
     */
    @Value(name = "arrow_color", valueClass = String.class)
    public volatile String arrowColor = null;

    @Value(name = "text_color", valueClass = Color.class)
    public volatile int textColor = EMPTY_COLOR_VALUE;

    @Value(name = "text_style")
    public volatile String textStyle = null;

    @Value(name = "date_text_color", valueClass = Color.class)
    public volatile int dateTextColor = EMPTY_COLOR_VALUE;

  }

  public static class NotificationIcons {

    @Value(name = "left_icon")
    public volatile Bitmap leftIcon = null;

    @Value(name = "left_icon_act")
    public volatile Bitmap leftIconActive = null;

    @Value(name = "right_icon")
    public volatile Bitmap rightIcon = null;

    @Value(name = "right_icon_act")
    public volatile Bitmap rightIconActive = null;

  }

  public static class CategorySwitcher {

    @Value(name = "background_color", valueClass = Color.class)
    public volatile int backgroundColor = EMPTY_COLOR_VALUE;

    @Value(name = "button_text_color", valueClass = Color.class)
    public volatile int buttonTextColor = EMPTY_COLOR_VALUE;

    @Value(name = "button_text_color_selected", valueClass = Color.class)
    public volatile int buttonTextColorSelected = EMPTY_COLOR_VALUE;

    @Value(name = "button_background_color_selected", valueClass = Color.class)
    public volatile int buttonBackgroundColorSelected = EMPTY_COLOR_VALUE;

    @Value(name = "button_width")
    public volatile float buttonWidth = 0.0f;

    @Value(name = "button_height")
    public volatile float buttonHeight = 0.0f;

    /**
     * When no landscape height is set, the fallback names the portrait button height.
     */
    @Value(fallback = "config.category_switcher.button_height", name = "button_height_landscape")
    public volatile float buttonHeightLandscape = 0.0f;

  }

  public static class SlidingPanel {

    @Value(name = "background_color", valueClass = Color.class)
    public volatile int backgroundColor = EMPTY_COLOR_VALUE;

    @Value(name = "text_color", valueClass = Color.class)
    public volatile int textColor = EMPTY_COLOR_VALUE;

  }

  public static class NativeInputPanel {

    @Value(name = "button_image")
    public volatile Bitmap image = null;
  }


  public static class Slider {

    /**
     * These key names are camelCase, unlike the snake_case keys used elsewhere, and must match the
     * config exactly.
     */
    @Value(name = "enableLeft")
    public volatile boolean enableLeft = false;

    @Value(name = "enableRight")
    public volatile boolean enableRight = false;
  }


  /**
   * Called once per notifyConfigurationObservers pass, on the thread that made the call.
   */
  public interface ConfigurationObserver {

    void onAppConfigChanged();

  }

  /**
   * A plain HashSet, so each observer is stored once, in no set order, and nothing here
   * synchronizes access to it.
   */
  private final Set<ConfigurationObserver> configurationObservers = new HashSet<ConfigurationObserver>();

  /**
   * Adding an observer that is already present leaves the set unchanged, so one unregister call
   * removes it; equality follows the observer's equals method.
   */
  public void registerConfigurationObserver(final ConfigurationObserver observer) {
    configurationObservers.add(observer);
  }

  /**
   * Must not be called from inside onAppConfigChanged, since changing a HashSet while the loop
   * below iterates it throws ConcurrentModificationException.
   */
  public void unregisterConfigurationObserver(final ConfigurationObserver observer) {
    configurationObservers.remove(observer);
  }

  /**
   * Package-private, so only code in app_config can trigger a notification.
   */
  void notifyConfigurationObservers() {
    // Looper.prepare throws if the thread already has a looper, hence the check; preparing one
    // lets observers create Handlers on a worker thread, but it does not move the callbacks to the
    // main thread.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    for (ConfigurationObserver observer : configurationObservers) {
      observer.onAppConfigChanged();
    }
  }

  /**
   * Named subclass of HashMap<String, Object> used as a field type for keyed groups of values,
   * such as the button types.
   */
  public static class Dictionary extends HashMap<String, Object> {
  }

  /**
   * Runtime retention keeps the annotation readable by reflection; it is allowed only on fields.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface Value {

    String name();

    /**
     * void.class is the "not given" marker; fields without it are read by their own Java type.
     */
    Class valueClass() default void.class;

    /**
     * An empty string means the rule is absent; otherwise the value is a full "config."-rooted key
     * path.
     */
    String deprecatedBy() default "";

    String discardInPresenseOf() default "";

    String deprecationGroup() default "";

    String fallback() default "";

  }

  // Picks background image or a color
  public static Drawable createBackground(final Resources res, int color, final Bitmap image) {
    // The color takes priority over the image: color 0xFF0000FF returns a ColorDrawable, while
    // color 0 returns a BitmapDrawable of image, even when image is null.
    if (color != AppConfig.EMPTY_COLOR_VALUE) return new ColorDrawable(color);
    return new BitmapDrawable(res, image);
  }

  // Picks background image (or a color) depending on display size (large screen or not)
  public static Drawable createBackgroundConsideringLargeScreens(final Resources res,  int color, final Bitmap image, final Bitmap largeImage) {
    // Needs AppActivity.instance and its mDisplayController to exist, so it can only run after the
    // activity is set up.
    if (color != AppConfig.EMPTY_COLOR_VALUE) return new ColorDrawable(color); // Solid color
    else if(AppActivity.instance.mDisplayController.isLarge()) { // Large screen
      // With color 0 on a large screen and largeImage null, the regular image is used; on a small
      // screen largeImage is never looked at.
      if (largeImage != null) return new BitmapDrawable(res, largeImage); // Large-screen specific image
      else return new BitmapDrawable(res, image); // If large-specific image is missing just use the regular
    } else return new BitmapDrawable(res, image); // Small screen
  }

  // Picks background image (or a color) depending on display orientation (landscape/portrait)
  public static Drawable createBackgroundConsideringLandscapeOrientation(final Resources res, int color, final Bitmap image, final Bitmap landscapeImage) {
    // Like the large-screen helper, this depends on AppActivity.instance; in landscape it returns
    // landscapeImage directly, so any fallback to the portrait image has to be done before this
    // call.
    if (color != AppConfig.EMPTY_COLOR_VALUE) return new ColorDrawable(color); // Solid color
    else if(AppActivity.instance.mDisplayController.isOrientationLandscape()) return new BitmapDrawable(res, landscapeImage); // Landscape image
    return new BitmapDrawable(res, image);
  }


  /**
   * equals is called on the argument, so a null string, which is the default of every fillMode
   * field, throws NullPointerException and callers must check it first; "crop" maps to
   * FIT_WITH_CROP and unknown values map to REPEAT.
   */
  public static BackgroundDrawable.FillMode getBackgroundFillMode(String stringRepresentation) {
    return
      stringRepresentation.equals(BACKGROUND_FILL_MODE_STRETCH) ? BackgroundDrawable.FillMode.STRETCH :
        stringRepresentation.equals(BACKGROUND_FILL_MODE_REPEAT) ? BackgroundDrawable.FillMode.REPEAT :
          stringRepresentation.equals(BACKGROUND_FILL_MODE_CROP) ? BackgroundDrawable.FillMode.FIT_WITH_CROP :
            BackgroundDrawable.FillMode.REPEAT;
  }
}
