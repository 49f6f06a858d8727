/*
 * Holds a CoordinatorLayout child's layout parameters, adding anchor, gravity, keyline, inset-edge
 * and behavior fields to margin params. The attribute constructor reads these from a styled
 * attribute array. When attribute index 3 is present, it resolves that class name, builds the
 * behavior through a per-thread constructor cache and then calls onLayoutParamsAttached on it. The
 * copying constructors keep only what the superclass copies and set the added fields to their
 * defaults.
 */
package app.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.res.BehaviorStyleable;
import app.text.Strings;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Layout parameters of a {@link CoordinatorLayout} child, optionally carrying a {@link LayoutBehavior}.
 */
public final class BehaviorLayoutParams extends ViewGroup.MarginLayoutParams {
    /** Behavior inflated from the layout attributes, or null when none is set. */
    public LayoutBehavior behavior;

    /** Read from attribute index 6; -1 when unset. */
    public int anchorGravity;

    /** Read from attribute index 0; 0 when unset. */
    public int gravity;

    /** Resource id of the anchor view; -1 when unset. */
    public int anchorId;

    /** Read from attribute index 2; 0 when unset. */
    public int keyline;

    /** Read from attribute index 5; 0 when unset. */
    public int insetEdge;

    /** Read from attribute index 4; 0 when unset. */
    public int dodgeInsetEdges;

    public int offsetX;
    public int offsetY;
    public View anchorView;
    public View dodgeView;
    public boolean didBlockInteraction;
    public boolean touchAccepted;
    public boolean nestedScrollAccepted;

    /**
     * True only when the attribute constructor found attribute index 3; every other constructor
     * leaves it false.
     */
    public boolean behaviorResolved;
    /**
     * Final and allocated in every constructor, so it is never null.
     */
    public final Rect insetRect;

    public BehaviorLayoutParams() {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
        super(-2, -2);
        behaviorResolved = false;
        gravity = 0;
        keyline = 0;
        anchorGravity = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetRect = new Rect();
    }

    public BehaviorLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        behaviorResolved = false;
        gravity = 0;
        keyline = 0;
        anchorGravity = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetRect = new Rect();
        // The indexes read below are positions in LAYOUT_ATTRS, and the array is recycled only
        // after the behavior has been built.
        TypedArray a = context.obtainStyledAttributes(attrs, BehaviorStyleable.LAYOUT_ATTRS);
        gravity = a.getInteger(0, 0);
        anchorId = a.getResourceId(1, -1);
        keyline = a.getInteger(2, 0);
        anchorGravity = a.getInteger(6, -1);
        insetEdge = a.getInt(5, 0);
        dodgeInsetEdges = a.getInt(4, 0);
        // An attribute set to an empty string still counts here, but it leaves behavior null.
        behaviorResolved = a.hasValue(3);
        if (behaviorResolved) {
            String name = a.getString(3);
            LayoutBehavior parsed;
            if (TextUtils.isEmpty(name)) {
                parsed = null;
            } else {
                // Names starting with '.' are relative to the app package; bare names use the widget package.
                if (name.startsWith(".")) {
                    // For example, package a.b and name .Foo give a.b.Foo.
                    name = context.getPackageName() + name;
                } else if (name.indexOf('.') < 0) {
                    // A bare name such as Foo becomes the widget package plus ".Foo" unless that
                    // constant is empty. A name with an inner dot is used as fully qualified.
                    String widgetPackage = CoordinatorLayout.WIDGET_PACKAGE_NAME;
                    if (!TextUtils.isEmpty(widgetPackage)) {
                        name = widgetPackage + "." + name;
                    }
                }
                try {
                    // Per-thread cache of behavior constructors keyed by class name.
                    ThreadLocal constructors = CoordinatorLayout.sConstructors;
                    // The map is created lazily the first time each thread resolves a behavior, so
                    // threads never share it.
                    Map map = (Map) constructors.get();
                    if (map == null) {
                        map = new HashMap<>();
                        constructors.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(name);
                    if (constructor == null) {
                        // Passing false defers class initialization until newInstance, and the
                        // class must have a public constructor taking CONSTRUCTOR_PARAMS, matching
                        // the context and attrs passed below.
                        constructor = Class.forName(name, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.CONSTRUCTOR_PARAMS);
                        constructor.setAccessible(true);
                        map.put(name, constructor);
                    }
                    parsed = (LayoutBehavior) constructor.newInstance(context, attrs);
                } catch (Exception e) {
                    // A missing class, a missing constructor, a class that is not a LayoutBehavior
                    // or an exception in its constructor are all rethrown unchecked with the
                    // resolved name.
                    throw new RuntimeException(Strings.concat("Could not inflate Behavior subclass ", name), e);
                }
            }
            behavior = parsed;
        }
        a.recycle();
        // Runs last, once every field has been read, so the behavior sees the complete params.
        if (behavior != null) {
            behavior.onLayoutParamsAttached(this);
        }
    }

    public BehaviorLayoutParams(BehaviorLayoutParams p) {
        super(p);
        behaviorResolved = false;
        gravity = 0;
        keyline = 0;
        anchorGravity = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetRect = new Rect();
    }

    public BehaviorLayoutParams(ViewGroup.MarginLayoutParams p) {
        super(p);
        behaviorResolved = false;
        gravity = 0;
        keyline = 0;
        anchorGravity = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetRect = new Rect();
    }

    public BehaviorLayoutParams(ViewGroup.LayoutParams p) {
        super(p);
        behaviorResolved = false;
        gravity = 0;
        keyline = 0;
        anchorGravity = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetRect = new Rect();
    }

    /**
     * Type 0 maps to touch and type 1 to nested scroll; any other type gives false.
     */
    public final boolean isAccepted(int type) {
        if (type == 0) return touchAccepted;
        if (type != 1) return false;
        return nestedScrollAccepted;
    }
}
