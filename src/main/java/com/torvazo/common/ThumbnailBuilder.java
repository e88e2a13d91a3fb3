/*
 * Builds one group thumbnail from several member thumbnails. It sizes a frame larger than the base
 * thumbnail and decodes back and front decoration drawables to that frame. It asks the subclass
 * for the member thumbs and merges them by GroupType or by a custom Compositor. The result is
 * drawn over a copy of the back and under the front. The decoded decorations are cached across
 * create calls and recycled when the base size or a resource changes. Each member's info is
 * gathered into JSON and stored in the returned entry's FileSignature.
 */
package com.torvazo.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.ResultPair;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.ImageContext;
import com.torvazo.common.task.ThumbSize;

public abstract class ThumbnailBuilder implements ThumbExtractor.GroupThumbFactory {

    /**
     * NONE shows only the first thumb, FUN fans them by rotation, and CARD stacks them with
     * growing skew.
     */
    public enum GroupType {
        NONE, FUN, CARD
    }

    private static final String LOG_TAG = ThumbnailBuilder.class.getName();

    /**
     * baseFrame is the size last passed to layoutThumbs. thumbFrame is the larger canvas derived
     * from it that decorations and composites use.
     */
    protected Size baseFrame = null, thumbFrame = null;
    protected Bitmap backBitmap, frontBitmap;
    /**
     * A value of 0 disables that layer, and layoutThumbs then leaves the bitmap null.
     */
    protected int backRes = R.drawable.directory_back, frontRes = R.drawable.directory_front;
    /**
     * Offset at which overlayFront draws the merged thumb onto the backdrop.
     */
    protected float iconLeft, iconTop;
    /**
     * When set, it replaces the layout chosen from groupType, but not the composition.
     */
    protected ThumbScale thumbScale;
    protected GroupType groupType = GroupType.NONE;
    /**
     * When set, it replaces the built-in composition for every group type.
     */
    protected Compositor compositor;

    /**
     * Recycling forces the next layoutThumbs to decode the new resource.
     */
    public void setBackRes(int backRes) {
        this.backRes = backRes;
        recycleBitmaps();
    }

    public void setFrontRes(int frontRes) {
        this.frontRes = frontRes;
        recycleBitmaps();
    }

    /**
     * The cached decorations were scaled to a frame derived from the old base size, so any change
     * discards them. On the first call baseFrame is null, the test fails, and recycling does
     * nothing.
     */
    private void updateBaseFrame(Size f){
        if (!f.equals(baseFrame)) {
            recycleBitmaps();
        }
        baseFrame = f;
    }

    protected abstract ResultPair [] createThumbs(ImageContext context, Object extra, ThumbSize thumbSize, boolean fast);

    /**
     * create a group thumb bitmap overlaying the back bitmap.
     */
    @Override
    public BitmapEntry create(ImageContext imageContext, ThumbnailKey thumbnailKey, ThumbSize thumbSize, boolean fast) {
        // This local shadows the field; layoutThumbs copies it into the field through
        // updateBaseFrame.
        Size baseFrame = imageContext.getSize(thumbSize);
        layoutThumbs(imageContext.getContext().getResources(), baseFrame);
        Bitmap result = null;
        ResultPair resultPairs[] = createThumbs(imageContext, thumbnailKey.getExtra(), thumbSize, fast);
        JSONObject extra=new JSONObject();
        if (resultPairs != null) {
            Bitmap thumbs[] = new Bitmap[resultPairs.length];
            for (int i = 0; i < resultPairs.length; i++) {
                ResultPair resultPair = resultPairs[i];
                // Info is keyed by each pair's key; a JSON failure drops only that entry.
                thumbs[i] = resultPair.getValue().getBitmap();
                try {
                    extra.put(resultPair.getKey(),resultPair.getValue().getInfo().toJson());
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "build thumb info extra json error", e);
                }
            }
            result = composeGroup(thumbs);
        }
        // Called even when no thumbs were made, so the result can be the bare decoration. null is
        // returned only when there are neither thumbs nor decorations.
        result = overlayFront(result);
        if (result != null) {
            // Carries the key's type and format plus the collected JSON info.
            FileSignature signature = new FileSignature(thumbnailKey.getType(), thumbnailKey.getFormat(), null, -1L, -1L, extra.toString());
            return new BitmapEntry(result, signature);
        } else {
            return null;
        }
    }

    /**
     * Nulling after recycling matters because layoutThumbs decodes only when a field is null.
     */
    public void recycleBitmaps() {
        if (backBitmap != null) {
            backBitmap.recycle();
        }
        if (frontBitmap != null) {
            frontBitmap.recycle();
        }
        backBitmap = null;
        frontBitmap = null;
    }

    protected void layoutThumbs(Resources resources, Size bf) {

        updateBaseFrame(bf);

        // The cached layout is reused only when both decorations exist. If either resource is 0,
        // frame and offsets are recomputed on every call.
        if (backBitmap != null && frontBitmap != null) {
            return;
        }
        if (thumbScale != null) {
            // Scales below 1 would make the frame smaller than the thumb drawn into it.
            if (thumbScale.scaleX < 1 || thumbScale.scaleY < 1) {
                throw new IllegalArgumentException("The scale of the thumb must be equal or greater than 1: " + thumbScale);
            }
            thumbFrame = baseFrame.scale(thumbScale.scaleX, thumbScale.scaleY);
            iconLeft = thumbScale.iconLeft;
            iconTop = thumbScale.iconTop;
        } else {
            switch (groupType) {
                case NONE: {
                    thumbFrame = baseFrame.scale(1.2f);
                    // The thumb is centred horizontally at the top; with a frame 120 wide and a
                    // base 100 wide, iconLeft is 60 - 50 = 10.
                    iconLeft = thumbFrame.getWidth() / 2f - baseFrame.getWidth() / 2f;
                    iconTop = 0;
                    break;
                }
                case FUN: {
                    thumbFrame = baseFrame.scale(1.5f);
                    iconLeft = thumbFrame.getWidth() / 2f - baseFrame.getWidth() / 2f;
                    iconTop = 0;
                    break;
                }
                case CARD: {
                    thumbFrame = baseFrame.scale(1.35f, 1.3f);
                    // The thumb sits right-aligned with a margin of 8.5% of the frame width and is
                    // lifted 2.5% of that width above centre. With a frame 135 wide and a base 100
                    // wide, iconLeft is 135 - 100 - 11.475 = 23.525.
                    iconLeft = thumbFrame.getWidth() - baseFrame.getWidth() - (thumbFrame.getWidth() * 0.085f);
                    iconTop = thumbFrame.getHeight() / 2f - baseFrame.getHeight() / 2f - (thumbFrame.getWidth() * 0.025f);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unk. group thumb type: " + groupType);
                }

            }
        }

        if (backBitmap == null && backRes != 0) {
            // Decoded for thumbFrame, then forced to exactly that size so offsets computed from
            // thumbFrame line up.
            Bitmap tmp = BitmapUtils.decodeResource(resources, backRes, thumbFrame);
            backBitmap = BitmapUtils.scaleToSize(tmp, thumbFrame, true);
        }
        if (frontBitmap == null && frontRes != 0) {
            Bitmap tmp = BitmapUtils.decodeResource(resources, frontRes, thumbFrame);
            frontBitmap = BitmapUtils.scaleToSize(tmp, thumbFrame, true);
        }
    }

    protected Bitmap composeGroup(Bitmap[] thumbs) {
        // Returning null here lets create fall back to the decorations alone.
        if (thumbs == null || thumbs.length == 0) {
            return null;
        }

        if (compositor != null) {
            return compositor.compose(thumbFrame, thumbs);
        }

        Bitmap result = null;
        switch (groupType) {
            case NONE: {
                // keep the first thumb, recycle the rest
                for (Bitmap thumb : thumbs) {
                    if (result != null) {
                        thumb.recycle();
                    } else {
                        result = thumb;
                    }
                }
                return result;
            }
            case FUN: {
                return fanRotate(thumbs);
            }
            case CARD: {
                return stackCards(thumbs);
            }
            default: {
                throw new IllegalArgumentException("Unk. group thumb type: " + groupType);
            }
        }
    }

    /**
     * The back is copied as a mutable ARGB_8888 bitmap so the cached original survives for the
     * next call. Without a back, a transparent canvas the size of the front is used. The thumb is
     * drawn first and the front over it at the origin.
     */
    protected Bitmap overlayFront(Bitmap thumb) {
        if (backBitmap == null && frontBitmap == null) {
            return thumb;
        }

        Bitmap result;
        if (backBitmap != null) {
            result = backBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            result = Bitmap.createBitmap(frontBitmap.getWidth(), frontBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        if (thumb != null) {
            canvas.drawBitmap(thumb, iconLeft, iconTop, null);
        }
        if (frontBitmap != null) {
            canvas.drawBitmap(frontBitmap, 0, 0, null);
        }
        return result;
    }


    /**
     * composeGroup guarantees at least one thumb. Each card is skewed vertically 0.04 more than
     * the last and shifted left by 10% of the first thumb's width. With three thumbs 100 wide this
     * gives skews 0, 0.04 and 0.08 at x = 0, -10 and -20, and later cards cover earlier ones.
     * Empty margins are trimmed at the end.
     */
    private Bitmap stackCards(Bitmap thumbs[]) {
        Bitmap result = Bitmap.createBitmap(thumbFrame.getWidth(), thumbFrame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        float a = 0f, x = 0f;
        float xDelta = thumbs[0].getWidth() * 0.1f;
        for (Bitmap bmp : thumbs) {
            Bitmap bmp2 = BitmapUtils.addBorder(bmp, 1, Color.GRAY, true);
            matrix.setSkew(0, a);
            matrix.postTranslate(x, 0);
            canvas.drawBitmap(bmp2, matrix, null);
            bmp2.recycle();
            a += 0.04f;
            x -= xDelta;
        }
        return BitmapUtils.trimTransparent(result, true);
    }

    /**
     * Angles start at (n-1)*6 degrees and drop by 6, so the last thumb is upright. x starts at
     * (n/2) steps using integer division. With three thumbs 100 wide the angles are 12, 6 and 0 at
     * x = 10, 0 and -10, each rotated about the origin before shifting.
     */
    private Bitmap fanRotate(Bitmap thumbs[]) {
        Bitmap result = Bitmap.createBitmap(thumbFrame.getWidth(), thumbFrame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        float a = (thumbs.length - 1) * 6, x = 0f;
        float xDelta = thumbs[0].getWidth() * 0.1f;
        x += (thumbs.length / 2) * xDelta;

        for (Bitmap bmp : thumbs) {
            Bitmap bmp2 = BitmapUtils.addBorder(bmp, 1, Color.GRAY, true);
            matrix.setRotate(a);
            matrix.postTranslate(x, 0);
            canvas.drawBitmap(bmp2, matrix, null);
            bmp2.recycle();
            a -= 6f;
            x -= xDelta;
        }
        return BitmapUtils.trimTransparent(result, true);
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing ThumbnailBuilder. layoutThumbs
     * rejects scales under 1 and uses the offsets as given.
     */
    public class ThumbScale {
        public float scaleX, scaleY;
        public float iconLeft, iconTop;

        @Override
        public String toString() {
            return "{" +
                    "scaleX=" + scaleX +
                    ", scaleY=" + scaleY +
                    ", iconLeft=" + iconLeft +
                    ", iconTop=" + iconTop +
                    '}';
        }
    }

    /**
     * Receives thumbFrame and every member thumb; its result goes straight to overlayFront.
     */
    public interface Compositor {

        Bitmap compose(Size frame, Bitmap[] thumbs);
    }
}
