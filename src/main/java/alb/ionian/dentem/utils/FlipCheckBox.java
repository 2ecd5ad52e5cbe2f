/*
 * Implements a two-face checkbox view on top of ViewFlipper: child 0 is the front face, child 1
 * the rear, and the box counts as checked while the rear is displayed. Construction inflates
 * flipcheckbox_view into the view, applies the fcb_ attributes through the public setters, and
 * registers the box as its own click listener, so each tap goes through switchChecked into
 * setChecked. Under some conditions, setChecked first unchecks the box held in the static
 * lastFlipCheckBox. It then flips with animation, plays the accept animation if checked, and
 * notifies both the per-instance listener and a static one taken from the Context.
 * setCheckedInmediate flips without animation or notification and serves attribute loading and
 * state restore. SavedState carries the checked flag and the display settings across recreation.
 */
package alb.ionian.dentem.utils;

import alb.ionian.dentem.R;
import alb.ionian.dentem.clinic.VisitActivity;
import alb.ionian.dentem.interfaces.OnFlipCheckedChangeListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class FlipCheckBox extends ViewFlipper implements View.OnClickListener {

    /**
     * These indices assume the front face is the flipper's first child and the rear its second.
     * getFrontView, getRearView, setFrontView and setDisplayedChild all rely on that order.
     */
    private static final int FRONT_VIEW_CHILD_INDEX = 0;
    private static final int REAR_VIEW_CHILD_INDEX = 1;
    /**
     * A no-op listener, so setChecked can call mOnCheckedChangeListener without a null check.
     */
    private static final OnFlipCheckedChangeListener DUMMY_LISTENER = (fcb, isChecked) -> { };
    public static final int STATUS_CHECKED = 1;
    public static final int STATUS_NOT_CHECKED = 0;
    /**
     * Any resource id at or below 0 counts as unset and is replaced by a fallback drawable or
     * animation. getResourceId returns this 0 when an attribute is absent.
     */
    public static final int DEFAULT_RESOURCE = 0;
    /**
     * Static, so it is shared by every FlipCheckBox in the process. It holds the box last checked
     * under the single-choice rule in setChecked, or restored checked.
     */
    public static FlipCheckBox lastFlipCheckBox;
    /**
     * Static and shared. Each construction whose Context implements the interface overwrites it; a
     * Context that doesn't leaves the previous value in place, so every box notifies the most
     * recently captured Context.
     */
    public static OnFlipCheckedChangeListener onCheckedChangeListener;

    private ViewFlipper mViewFlipper;
    private ImageView mIVAccept;
    private boolean mShowAnimations;
    private boolean mShowAcceptImage;
    private int mInAnimationResId;
    private int mOutAnimationResId;
    private long mFlipAnimationDuration;
    private ImageView mFrontImageView;
    private TextView txtFront;
    private TextView txtBack;
    /**
     * Field initializers run after the ViewFlipper constructor returns, so getContext() is already
     * set. One Animation instance is reused for every check.
     */
    private Animation acceptAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
    private OnFlipCheckedChangeListener mOnCheckedChangeListener = DUMMY_LISTENER;

    /**
     * The logical state; the displayed child is kept in step with it by setChecked and
     * setCheckedInmediate.
     */
    private boolean mChecked;

    public FlipCheckBox(Context context) {
        super(context);
        initComponent(context, null, 0, 0);
    }

    public FlipCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context, attrs, 0, 0);
    }

    private void initComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            // A Context that doesn't implement the listener throws ClassCastException here, which
            // is swallowed so construction continues.
            onCheckedChangeListener = ((OnFlipCheckedChangeListener) context);
        } catch (Exception ignored){ }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Attaches the inflated layout to this view, so the face views become children of the
        // flipper itself.
        layoutInflater.inflate(R.layout.flipcheckbox_view, this, true);

        // Must run before the setters below, which use mIVAccept and the include_front and
        // include_back views.
        findViewReferences();

        // When built from code, attrs is null, so every attribute takes its default: fallback
        // images, null texts (shown empty), unchecked, a 150 ms flip and animations on.
        TypedArray estilos = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlipCheckBox, defStyleAttr, defStyleRes);

        try {
            setFrontImageView(estilos.getResourceId(R.styleable.FlipCheckBox_fcb_front_image, DEFAULT_RESOURCE));
            setFrontTextView(estilos.getString(R.styleable.FlipCheckBox_fcb_front_text));
            setBackTextView(estilos.getString(R.styleable.FlipCheckBox_fcb_back_text));
            setRearColorResource(estilos.getResourceId(R.styleable.FlipCheckBox_fcb_rear_color, DEFAULT_RESOURCE));
            setAcceptImageResource(estilos.getResourceId(R.styleable.FlipCheckBox_fcb_rear_accept_image, DEFAULT_RESOURCE));
            setCheckedInmediate(estilos.getBoolean(R.styleable.FlipCheckBox_fcb_checked, false));
            setInAnimation(estilos.getResourceId(R.styleable.FlipCheckBox_fcb_in_animation, DEFAULT_RESOURCE));
            setOutAnimation(estilos.getResourceId(R.styleable.FlipCheckBox_fcb_out_animation, DEFAULT_RESOURCE));
            setShowAnimations(estilos.getBoolean(R.styleable.FlipCheckBox_fcb_show_animations, true));
            setFlipAnimationDuration(estilos.getInteger(R.styleable.FlipCheckBox_fcb_flip_duration, 150));
            setShowAcceptImage(estilos.getBoolean(R.styleable.FlipCheckBox_fcb_show_accept_image, true));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            estilos.recycle();
        }

        setOnClickListener(this);
    }

    /**
     * Does nothing while animations are off. Otherwise it loads the animation resource fresh and
     * applies the current duration.
     */
    private void initInAnimation() {
        if (isShowingAnimations()) {
            mViewFlipper.setInAnimation(getContext(), getInAnimationResId());
            mViewFlipper.getInAnimation().setDuration(mFlipAnimationDuration);
        }
    }

    private void initOutAnimation() {
        if (isShowingAnimations()) {
            mViewFlipper.setOutAnimation(getContext(), getOutAnimationResId());
            mViewFlipper.getOutAnimation().setDuration(mFlipAnimationDuration);
        }
    }

    /**
     * The layout must contain include_front and include_back with these child ids. A missing id
     * makes findViewById return null, and the chained call throws.
     */
    private void findViewReferences() {
        mViewFlipper = this;
        View rearView = findViewById(R.id.include_back);
        mIVAccept = rearView.findViewById(R.id.iv__card_back__accept);
        mFrontImageView = mViewFlipper.findViewById(R.id.include_front).findViewById(R.id.imgv_front_flip_checkbox);
        txtFront = mViewFlipper.findViewById(R.id.include_front).findViewById(R.id.txt_front_flip);
        txtBack = mViewFlipper.findViewById(R.id.include_back).findViewById(R.id.txt_back_flip);
    }

    /**
     * Inflate a view XML resource and set it as front view
     *
     * @param resFrontView        the resource ID of view
     */
    public void setFrontView(int resFrontView) {
        // Only positive ids are inflated; 0 or a negative id is ignored without any change.
        if (resFrontView > DEFAULT_RESOURCE) {
            View newView = LayoutInflater.from(FlipCheckBox.this.getContext()).inflate(resFrontView, null);
            setFrontView(newView);
        }
    }

    /**
     * Grab the current front view.
     *
     * @return the current front view
     */
    public View getFrontView() {
        return mViewFlipper.getChildAt(FRONT_VIEW_CHILD_INDEX);
    }

    /**
     * Set a front view
     *
     * @param frontView the new front view
     */
    public void setFrontView(View frontView) {
        if (frontView == null) {
            throw new IllegalArgumentException("The provided view must not be null");
        } else {
            // Removing and re-adding at index 0 keeps the rear face at index 1.
            mViewFlipper.removeViewAt(FRONT_VIEW_CHILD_INDEX);
            mViewFlipper.addView(frontView, FRONT_VIEW_CHILD_INDEX);
        }
    }

    public void setFrontImageView(int resFrontView) {
        // Looks the view up again on each call instead of using the cached field; the text setters
        // below do the same.
        mFrontImageView = mViewFlipper.findViewById(R.id.include_front).findViewById(R.id.imgv_front_flip_checkbox);
        mFrontImageView.setImageResource(resFrontView > DEFAULT_RESOURCE ? resFrontView : R.drawable.ic_launcher);
    }

    public void setFrontTextView(String text) {
        txtFront = mViewFlipper.findViewById(R.id.include_front).findViewById(R.id.txt_front_flip);
        txtFront.setText(text);
    }

    public void setBackTextView(String text) {
        txtBack = mViewFlipper.findViewById(R.id.include_back).findViewById(R.id.txt_back_flip);
        txtBack.setText(text);
    }

    /**
     * Sets the rear view's background color.
     *
     * @param rearBackgroundColorResourceID the color value
     */
    public void setRearColor(int rearBackgroundColorResourceID) {
        // The argument goes to setBackgroundColor, which takes a packed ARGB color, not a resource
        // id.
        mViewFlipper.findViewById(R.id.include_back).setBackgroundColor(rearBackgroundColorResourceID);
    }

    /**
     * Sets the rear view's background using a resource ID.
     *
     * @param rearBackgroundResourceID Resource ID of the background
     */
    public void setRearColorResource(int rearBackgroundResourceID) {
        mViewFlipper.findViewById(R.id.include_back).setBackgroundResource(rearBackgroundResourceID > DEFAULT_RESOURCE ? rearBackgroundResourceID : R.drawable.fcb__rear_color);
    }

    /**
     * Grab the current rear view.
     *
     * @return the current rear view
     */
    public View getRearView() {
        return mViewFlipper.getChildAt(REAR_VIEW_CHILD_INDEX);
    }

    /**
     * Sets the accept image's resource
     *
     * @param acceptImageResourceID the image's resource id
     */
    public void setAcceptImageResource(int acceptImageResourceID) {
        mIVAccept.setImageResource(acceptImageResourceID > DEFAULT_RESOURCE ? acceptImageResourceID : R.drawable.ic_launcher);
    }

    /**
     * Return the accept ImageView
     *
     * @return the accept image view
     */
    public ImageView getAcceptImage() {
        return mIVAccept;
    }

    /**
     * Set the rear view's accept image visibility
     *
     * @param showAcceptImage true to show the image, false otherwise
     */
    public void setShowAcceptImage(boolean showAcceptImage) {
        mShowAcceptImage = showAcceptImage;
        // GONE also removes the image from layout, so the rear face's size can change when it is
        // hidden.
        mIVAccept.setVisibility(mShowAcceptImage ? View.VISIBLE : View.GONE);
    }

    /**
     * @return true if the accept image is displayed, false otherwise
     */
    public boolean isShowingAcceptImage() {
        return mShowAcceptImage;
    }

    /**
     * Change the displayed view inmediatedly.
     *
     * @param checked true to change to the rear view, false otherwise
     */
    public void setCheckedInmediate(boolean checked) {
        mChecked = checked;
        // Clearing both animations makes setDisplayedChild switch at once. The two init calls
        // reinstall them only if animations are on. This path never touches lastFlipCheckBox and
        // never calls a listener.
        if (mViewFlipper.getInAnimation() != null)
            mViewFlipper.setInAnimation(null);
        if (mViewFlipper.getOutAnimation() != null)
            mViewFlipper.setOutAnimation(null);
        mViewFlipper.setDisplayedChild(checked ? REAR_VIEW_CHILD_INDEX : FRONT_VIEW_CHILD_INDEX);
        initInAnimation();
        initOutAnimation();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // The single-choice rule applies when the clinic state equals "Canada" or contains "United
        // States", or otherwise when VisitActivity.treatmentType is 0. In every other case, boxes
        // check independently. Example: with box A checked, tapping B calls A.setChecked(false),
        // which flips A and notifies (A, false). B then becomes lastFlipCheckBox and notifies (B,
        // true). Unchecking never enters the inner branch, so the nested call does not recurse
        // further. Calling setChecked(true) on the box already held there first notifies false,
        // then true.
        String city = Helper.getInstance().getClinic(getContext()).getState();
        if (city.equals("Canada") || city.contains("United States")) {
            if (checked) {
                if (lastFlipCheckBox != null)
                    lastFlipCheckBox.setChecked(false);
                lastFlipCheckBox = this;
            }
        } else if (VisitActivity.treatmentType == 0) {
            if (checked) {
                if (lastFlipCheckBox != null)
                    lastFlipCheckBox.setChecked(false);
                lastFlipCheckBox = this;
            }
        }
        mChecked = checked;
        // Unlike setCheckedInmediate, this uses whatever flip animations are installed.
        mViewFlipper.setDisplayedChild(checked ? REAR_VIEW_CHILD_INDEX : FRONT_VIEW_CHILD_INDEX);
        if (isChecked())
            mIVAccept.startAnimation(acceptAnimation);
        // The per-instance listener is called first, then the shared static one if it was
        // captured.
        mOnCheckedChangeListener.onCheckedChanged(this, isChecked());
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, isChecked());
        }
    }

    public void setShowAnimations(boolean showAnimations) {
        // Re-running both inits applies the new flag to the flipper at once.
        this.mShowAnimations = showAnimations;
        initInAnimation();
        initOutAnimation();
    }

    public boolean isShowingAnimations() {
        return mShowAnimations;
    }

    /**
     * Set the flip in animation resource ID
     *
     * @param flipInAnimationResourceID the resource id
     */
    public void setInAnimation(int flipInAnimationResourceID) {
        // An unset id falls back to grow_from_middle, and the out animation falls back to
        // shrink_to_middle.
        mInAnimationResId = flipInAnimationResourceID > DEFAULT_RESOURCE ? flipInAnimationResourceID : R.anim.grow_from_middle;
        initInAnimation();
    }

    /**
     * Return the flip in animation resource ID
     *
     * @return the resource ID
     */
    public int getInAnimationResId() {
        return mInAnimationResId;
    }

    public void setOutAnimation(int flipOutAnimationResourceID) {
        mOutAnimationResId = flipOutAnimationResourceID > DEFAULT_RESOURCE ? flipOutAnimationResourceID : R.anim.shrink_to_middle;
        initOutAnimation();
    }

    public int getOutAnimationResId() {
        return mOutAnimationResId;
    }

    public long getFlipAnimationDuration() {
        return mFlipAnimationDuration;
    }

    /**
     * Both animations are reloaded so the new duration takes effect on the next flip.
     */
    public void setFlipAnimationDuration(long flipAnimationDuration) {
        this.mFlipAnimationDuration = flipAnimationDuration;
        initInAnimation();
        initOutAnimation();
    }

    public void switchChecked() {
        // The path every tap takes, so a click goes through the single-choice rule and both
        // listeners.
        setChecked(!isChecked());
    }

    public OnFlipCheckedChangeListener getOnFlipCheckedChangeListener() {
        return mOnCheckedChangeListener;
    }

    public void setOnFlipCheckedChangeListener(OnFlipCheckedChangeListener listener) {
        // Passing null restores the no-op listener rather than storing null.
        mOnCheckedChangeListener = (listener == null) ? DUMMY_LISTENER : listener;
    }

    @Override
    public void onClick(View v) {
        switchChecked();
    }

    /**
     * The constructor reading from a Parcel must read fields in exactly the order writeToParcel
     * writes them, with booleans stored as 1 or 0 ints.
     */
    static class SavedState extends BaseSavedState {
        boolean checked;
        boolean showAnimations;
        int inAnimationResId;
        int outAnimationResId;
        long flipAnimationDuration;
        boolean showAcceptImage;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            checked = in.readInt() == 1;
            showAnimations = in.readInt() == 1;
            inAnimationResId = in.readInt();
            outAnimationResId = in.readInt();
            flipAnimationDuration = in.readLong();
            showAcceptImage = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(checked ? 1 : 0);
            out.writeInt(showAnimations ? 1 : 0);
            out.writeInt(inAnimationResId);
            out.writeInt(outAnimationResId);
            out.writeLong(flipAnimationDuration);
            out.writeInt(showAcceptImage ? 1 : 0);
        }

        @Override
        public String toString() {
            return "CompoundButton.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " checked=" + checked + " showAnimations=" + showAnimations + " inAnimationResId=" + inAnimationResId + " outAnimationResId=" + outAnimationResId + " flipAnimationDuration=" + flipAnimationDuration + " showAcceptImage=" + showAcceptImage + "}";
        }

        /**
         * The framework finds this by its required name, CREATOR, when rebuilding the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.checked = isChecked();
        savedState.showAnimations = isShowingAnimations();
        savedState.inAnimationResId = getInAnimationResId();
        savedState.outAnimationResId = getOutAnimationResId();
        savedState.flipAnimationDuration = getFlipAnimationDuration();
        savedState.showAcceptImage = isShowingAcceptImage();

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable fails this
        // cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Restores the face without animating or notifying listeners.
        setCheckedInmediate(savedState.checked);
        // A box restored checked is the one the single-choice rule unchecks next.
        if (savedState.checked)
            lastFlipCheckBox = this;
        // The saved animation ids are always positive, because the setters stored fallbacks in
        // place of unset ids.
        setInAnimation(savedState.inAnimationResId);
        setOutAnimation(savedState.outAnimationResId);
        setShowAnimations(savedState.showAnimations);
        setFlipAnimationDuration(savedState.flipAnimationDuration);
        setShowAcceptImage(savedState.showAcceptImage);

        requestLayout();
    }
}
