/*
 * A module that stacks child modules in three regions built from the config lists TopViews,
 * MiddleViews and BottomViews. Each entry is a map whose "Module" id is created through
 * ModuleManager and kept only if the result is a View. The middle region is a MiddleScrollView
 * holding a MiddleLinearLayout, which can stretch one child to fill the height left over by the
 * others. Incoming messages are forwarded to every child, top region first, except an "Action" of
 * "Close", which dismisses this module through its navigation controller. onViewCreated builds the
 * children, lifecycle hooks broadcast events to them, and clearView releases them before the base
 * cleanup.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ActivityModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;

public class VerticalContainerActivity extends ActivityModule {

    /**
     * Alternates between two kinds of measure pass: an unconstrained pass records the height of
     * the other children, and a constrained pass gives the dynamic child what remains.
     */
    public static class MiddleLinearLayout extends LinearLayout {
        /**
         * The single child whose height is computed at measure time; null makes onMeasure behave
         * as a plain LinearLayout.
         */
        private View dynamicHeightChild;
        /**
         * Measured height from the last UNSPECIFIED pass, taken with the dynamic child at zero
         * height. It starts at 0, so a constrained pass before any unconstrained one gives the
         * child the full available height.
         */
        private int lastMeasuredHeight;
        
        private void resetState() {
            dynamicHeightChild = null;
            lastMeasuredHeight = 0;
        }

        public MiddleLinearLayout(Context context, AttributeSet attrs,
                int defStyle) {
            super(context, attrs, defStyle);
            resetState();
        }

        public MiddleLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            resetState();
        }
        
        public MiddleLinearLayout(Context context) {
            super(context);
            resetState();
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // An UNSPECIFIED pass, such as from an enclosing ScrollView, zeroes the dynamic
            // child's height, so the measured height covers only the other children. Its
            // visibility is left alone there: toggling it on every pass would request a new
            // layout each time. A constrained pass gives it the remainder; e.g. 800 available
            // minus 300 stored gives 500. If the remainder is zero or less, the child keeps its
            // previous height and visibility.
            if (dynamicHeightChild != null) {
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    dynamicHeightChild.getLayoutParams().height = 0;
                } else {
                    int newHeight = heightSize - lastMeasuredHeight;
                    if (newHeight > 0) {
                        dynamicHeightChild.setVisibility( View.VISIBLE );
                        dynamicHeightChild.getLayoutParams().height = newHeight;
                    }
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            // Remember the height taken by the other children when measured unconstrained
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                lastMeasuredHeight = getMeasuredHeight();
            }
        }
        
        /**
         * Only one child is tracked; a later call replaces the earlier one.
         */
        public void setDynamicHeightChild(View view) {
            dynamicHeightChild = view;
        }
    }
    
    public static class MiddleScrollView extends ScrollView {
        private Drawable topShadow;
        private Drawable bottomShadow;
        /**
         * Four dp converted to pixels once, in init, and used as the thickness of both shadows.
         */
        private int shadowHeight;
        
        /**
         * Both shadows stay off until onViewCreated enables them for a header or a footer.
         */
        private void init() {
            topShadow = null;
            bottomShadow = null;
            shadowHeight = BitmapUtils.dpToPx(4.0F);
        }
        
        public final void enableTopShadow() {
            topShadow = getResources().getDrawable(DrawableIds.drop_shadow_down);
        }
        
        public final void enableBottomShadow() {
            bottomShadow = getResources().getDrawable(DrawableIds.drop_shadow_up);
        }
        
        @Override
        public void draw (Canvas canvas) {
            // Shadows are drawn after the content so they sit on top. Their bounds add
            // getScrollY() because the canvas is in content coordinates, which pins them to the
            // visible edges. E.g. scrollY 120, height 600 and shadow 8 give a top band from 120 to
            // 128 and a bottom band from 712 to 720.
            super.draw(canvas);
            if (topShadow != null) {
                topShadow.setBounds(0, getScrollY(), getWidth(), getScrollY() + shadowHeight);
                topShadow.draw(canvas);
            }
            if (bottomShadow != null) {
                bottomShadow.setBounds(0, getScrollY() + getHeight() - shadowHeight, getWidth(), getScrollY() + getHeight());
                bottomShadow.draw(canvas);
            }
        }

        public MiddleScrollView(Context context, AttributeSet attrs,
                int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public MiddleScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }
        
        public MiddleScrollView(Context context) {
            super(context);
            init();
        }
        
        /**
         * Away from the top, interception follows ScrollView as usual. At the top, ScrollView may
         * intercept only when there is some range to scroll and the offset is more than one pixel
         * short of the end. Otherwise false lets the touch reach the children. E.g. range 1000 and
         * extent 600 give a maximum of 400; offset 0 < 399, so super decides. Range equal to
         * extent gives a maximum of 0, so the method returns false.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (getScrollY() == 0) {
                int scrollVert = computeVerticalScrollOffset();
                int maxVerticalScroll = computeVerticalScrollRange() - computeVerticalScrollExtent();
                
                if (maxVerticalScroll != 0 && scrollVert < (maxVerticalScroll - 1)) {
                    return super.onInterceptTouchEvent(ev);
                }
                
                return false;
            } else {
                return super.onInterceptTouchEvent(ev);
            }
        }
    }
    
    /**
     * Created child modules per region, in config order; each stays null until its region's config
     * list has entries, and dispatchToChildren and clearView walk them.
     */
    protected ArrayList topViews;
    protected ArrayList middleViews;
    protected ArrayList bottomViews;
    protected MiddleScrollView middleScrollView;
    protected MiddleLinearLayout middleLinearLayout;
    // Top and bottom layouts are simple
    protected LinearLayout topLinearLayout;
    protected LinearLayout bottomLinearLayout;
    /**
     * Set in onViewCreated when any middle entry receives zero-height, stretchable layout params.
     */
    protected boolean hasDynamicHeight;

    /**
     * Each message goes through ModuleManager with this module as sender, to the top, middle and
     * bottom children in that order; regions never built are skipped.
     */
    final void dispatchToChildren(String name, Object value) {
        if( topViews != null ) {
            for( Module m : (Iterable<Module>) topViews ) {
                ModuleManager.getInstance().deliverMessage(name, value, this, m);
            }
        }
        if( middleViews != null ) {
            for( Module m : (Iterable<Module>) middleViews ) {
                ModuleManager.getInstance().deliverMessage(name, value, this, m);
            }
        }
        if( bottomViews != null ) {
            for( Module m : (Iterable<Module>) bottomViews ) {
                ModuleManager.getInstance().deliverMessage(name, value, this, m);
            }
        }
    }
    
    @Override
    public void dispatchMessage(String name, Object value, Module sourceModule) {
        // When hasView() reports no view, getCurrentView() is called first, because the child
        // lists walked below are filled only in onViewCreated.
        if (!hasView()) {
            getCurrentView();
        }
        
        if (name.equals("Action")) {
            String actionName = (String) value;
            // A null action name ends handling without reaching the children; action names other
            // than Close fall through and are forwarded.
            if( actionName == null ) return;
            
            if( actionName.equals("Close") ) {
                // Try to close the dialog containing this module
                final NavigationController controller = navigationController;
                if (controller != null) {
                    // Close is consumed here and never forwarded; the controller dismisses this
                    // module and is then made dismissable again.
                    controller.dismiss(this, false);
                    controller.setDismissable(true);
                }
                return;
            }
        }
        
        dispatchToChildren(name, value);
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching, so the parent only supplies layout parameters.
        return (ViewGroup) inflater.inflate(LayoutResources.verticalcontaineractivity, parent, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        
        Drawable background = getModuleData().getDrawable("Background", Color.WHITE);
        view.setBackgroundDrawable(background);
        
        // Reset before the middle entries are examined, so it reflects only the current build.
        hasDynamicHeight = false;
        
        middleScrollView = (MiddleScrollView)view.findViewById(ViewIdResources.scrollviewMiddle);
        middleLinearLayout = (MiddleLinearLayout)view.findViewById(ViewIdResources.linearLayoutMiddle);
        
        // Top views
        ArrayList topViewsData = ValueConverter.toList(getModuleData().conf.get("TopViews"));
        // A region is built only when its list has entries; only then is its module list allocated
        // and its layout made visible, even if no entry yields a View.
        if( topViewsData != null && topViewsData.size() > 0 ) {
            topLinearLayout = (LinearLayout)view.findViewById(ViewIdResources.linearLayoutTop);
            topViews = new ArrayList();
            
            for( Object moduleObj : topViewsData ) {
                if( moduleObj instanceof HashMap ) {
                    HashMap moduleData = ValueConverter.toMap(moduleObj);
                    if( moduleData != null ) {
                        Integer moduleId = ValueConverter.toInteger(moduleData.get("Module"));
                        if( moduleId != null ) {                            
                            // Top and bottom modules are created with the wrap flag true and sized
                            // full width by content height; null or non-View results are dropped.
                            Module module = ModuleManager.getInstance().createModule(moduleId, this, true, context);
                            if( module != null && module instanceof View ) {
                                View v = (View)module;
                                topLinearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                topViews.add( module );
                            }
                        }
                    }
                }
            }
            
            topLinearLayout.setVisibility(View.VISIBLE);
            
            // Header drop shadow is present by default
            Boolean hideShadow = ValueConverter.toBoolean(getModuleData().conf.get("HideShadowInHeader"));
            // The shadow is enabled unless HideShadowInHeader converts to true; a missing or
            // unconvertible value keeps it.
            if (hideShadow == null || hideShadow == false) {
                middleScrollView.enableTopShadow();
            }
        }
        
        // Middle views
        ArrayList middleViewsData = ValueConverter.toList(getModuleData().conf.get("MiddleViews"));
        if( middleViewsData != null && middleViewsData.size() > 0 ) {
            middleViews = new ArrayList();
            
            for( Object moduleObj : middleViewsData ) {
                if( moduleObj instanceof HashMap ) {
                    HashMap moduleData = ValueConverter.toMap(moduleObj);
                    if( moduleData != null ) {
                        Integer moduleId = ValueConverter.toInteger(moduleData.get("Module"));
                        if( moduleId != null ) {
                            
                            Module module;
                            View v;
                            boolean isWrapped = false;
                            LinearLayout.LayoutParams layoutParams;
                            
                            // An entry is dynamic when Height is "Dynamic", or when Height is
                            // absent and it is the only middle entry. E.g. one entry with no
                            // Height is dynamic, while two such entries are both wrapped. Dynamic
                            // entries get height 0 and are created with the wrap flag false.
                            if ((moduleData.get("Height") != null && moduleData.get("Height").equals("Dynamic")) || (moduleData.get("Height") == null && middleViewsData.size() == 1)) {
                                hasDynamicHeight = true;
                                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            } else {
                                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                isWrapped = true;
                            }
                            
                            module = ModuleManager.getInstance().createModule(moduleId, this, isWrapped, context);
                            if (module != null && module instanceof View) {
                                v = (View)module;
                                
                                if (isWrapped) {
                                    middleLinearLayout.addView(v, layoutParams);
                                } else {
                                    // A scrollable dynamic module that is the only entry just
                                    // wraps its content and is not registered for stretching.
                                    // Among several entries, it is placed in a plain ScrollView
                                    // that becomes the stretched child, so it scrolls within the
                                    // leftover height. A non-scrollable dynamic module is
                                    // stretched itself. With several dynamic entries, the last one
                                    // registered is stretched.
                                    if (module.getModuleData().scrollable) {
                                        if (middleViewsData.size() == 1) {
                                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                            middleLinearLayout.addView(v, layoutParams);
                                        } else {
                                            ScrollView sv = new ScrollView(context);
                                            sv.addView(v);
                                            middleLinearLayout.addView(sv, layoutParams);
                                            middleLinearLayout.setDynamicHeightChild(sv);
                                        }
                                    } else {
                                        middleLinearLayout.addView(v, layoutParams);
                                        middleLinearLayout.setDynamicHeightChild(v);
                                    }
                                }
                                
                                middleViews.add( module );
                            }
                        }
                    }
                }
            }
            
            // Shown whenever the middle list has entries, even if none produced a View.
            middleScrollView.setVisibility( View.VISIBLE );
        }
        
        // Bottom views
        ArrayList bottomViewsData = ValueConverter.toList(getModuleData().conf.get("BottomViews"));
        if( bottomViewsData != null && bottomViewsData.size() > 0 ) {
            // Built the same way as the top region, but the footer shadow is controlled by
            // HideShadowInFooter.
            bottomLinearLayout = (LinearLayout)view.findViewById(ViewIdResources.linearLayoutBottom);
            bottomViews = new ArrayList();
            
            for( Object moduleObj : bottomViewsData ) {
                if( moduleObj instanceof HashMap ) {
                    HashMap moduleData = ValueConverter.toMap(moduleObj);
                    if( moduleData != null ) {
                        Integer moduleId = ValueConverter.toInteger(moduleData.get("Module"));
                        if( moduleId != null ) {                            
                            Module module = ModuleManager.getInstance().createModule(moduleId, this, true, context);
                            if( module != null && module instanceof View ) {
                                View v = (View)module;
                                bottomLinearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                bottomViews.add( module );
                            }
                        }
                    }
                }
            }
            
            bottomLinearLayout.setVisibility( View.VISIBLE );
            
            // Footer drop shadow is present by default
            Boolean hideShadow = ValueConverter.toBoolean(getModuleData().conf.get("HideShadowInFooter"));
            if (hideShadow == null || hideShadow == false) {
                middleScrollView.enableBottomShadow();
            }
        }
    }

    @Override
    public void configureDisplay() {
        // The module's configured title becomes its display name.
        setName(getModuleData().title);
        
        // Only an explicit true switches the controller entry to full screen; refreshNavigation()
        // applies the change.
        Boolean fullScreen = ValueConverter.toBoolean(getModuleData().conf.get("FullScreen"));
        if (fullScreen != null && fullScreen) {
            lifecycle.fullScreen = true;
            lifecycle.refreshNavigation();
        }
    }

    @Override
    public final void onAppear() {
        // After the base handling, each child receives a "HideEvent" message with a null value.
        super.onAppear();
        
        // XXX Hack
        dispatchToChildren("HideEvent", null);
    }
    @Override
    public void logAppear() {
        // After the base logging, each child receives a "DisplayEvent" message with a null value.
        super.logAppear();        
        // XXX Hack
        dispatchToChildren("DisplayEvent", null);
    }

    @Override
    public final void clearView() {
        // Every child that implements Releasable is released, then the lists are emptied but kept,
        // so later dispatches reach no children; the base cleanup runs last.
        if( topViews != null ) {
            for( Module v : (Iterable<Module>) topViews ) {
                if( v instanceof Releasable ) {
                    ((Releasable) v).release();
                }
            }
            topViews.clear();
        }
        if( middleViews != null ) {
            for( Module v : (Iterable<Module>) middleViews ) {
                if( v instanceof Releasable ) {
                    ((Releasable) v).release();
                }
            }
            middleViews.clear();
        }
        if( bottomViews != null ) {
            for( Module v : (Iterable<Module>) bottomViews ) {
                if( v instanceof Releasable ) {
                    ((Releasable) v).release();
                }
            }
            bottomViews.clear();
        }
        super.clearView();
    }
}
