/*
 * Models one drawn annotation (an arrow, oval or rectangle) as a begin point and an end point set
 * by touch events. From them it derives a bounding rectangle and, for arrows, a filled outline
 * path. Drawing calls onBegin and then onMove. Editing calls isScale on touch-down to pick the
 * held handle, then onScale on each move, which rewrites the points through onBegin and onMove.
 * isRegion hit-tests the outline, newTrack snapshots the geometry, and all sizes come from static
 * fields shared by every track.
 */
package me.alnerix.imaging.core.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class IMGShapeTrack {

    /**
     * Shared by all instances and written only by initArrowConfig; until it runs they are 0, so
     * hit tests need exact touches.
     */
    private static int arrowThick;
    private static int arrowHeight;
    private static int arrowWidth;
    private static int offsetPoint;

    private float arrowLen;
    private boolean isMoveBegin;
    private boolean isMoveEnd;

    /**
     * Handle flags chosen by isScale and read by onScale.
     */
    private boolean isMoveBX;
    private boolean isMoveBY;
    private boolean isMoveEY;
    private boolean isMoveEX;

    /**
     * isMoveEB marks the rectangle corner at (end.x, begin.y), and isMoveBE marks the corner at
     * (begin.x, end.y).
     */
    private boolean isMoveEB;
    private boolean isMoveBE;

    public IMGShape shape;
    public int color;
    public final PointF beginPoint = new PointF(-1, -1);
    public final PointF endPoint = new PointF(-1, -1);
    public final Path arrowPath = new Path();
    public final RectF rectF = new RectF();
    public boolean isFocus;

    /**
     * Converts dp to pixels for this device; because the targets are static, one call configures
     * every track.
     */
    public void initArrowConfig(Context context) {
        arrowThick = QMUIDisplayHelper.dp2px(context, 5);
        arrowWidth = QMUIDisplayHelper.dp2px(context, 11);
        arrowHeight = QMUIDisplayHelper.dp2px(context, 23);
        offsetPoint = QMUIDisplayHelper.dp2px(context, 20);
    }

    public void setShape(IMGShape shape) {
        this.shape = shape;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void onBegin(float x, float y) {
        beginPoint.set(x, y);
    }

    /**
     * Each move rebuilds rectF and the arrow path from both points.
     */
    public void onMove(float x, float y) {
        endPoint.set(x, y);
        flushToPathAndRect();
    }

    /**
     * 缩放
     */
    public void onScale(float x, float y) {
        // Branches are checked in order, so when a touch is within range of two handles the first
        // one listed wins. onBegin alone never refreshes the geometry, hence the explicit
        // flushToPathAndRect calls after it.
        switch (this.shape) {
            case ARROW:
                if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                }
                break;
            case OVAL:
                if (isMoveBX) {
                    onBegin(x, beginPoint.y);
                    flushToPathAndRect();
                } else if (isMoveBY) {
                    onBegin(beginPoint.x, y);
                    flushToPathAndRect();
                } else if (isMoveEX) {
                    onMove(x, endPoint.y);
                } else if (isMoveEY) {
                    onMove(endPoint.x, y);
                }
                break;
            case RECT:
                if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                } else if (isMoveEB) {
                    onBegin(beginPoint.x, y);
                    onMove(x, endPoint.y);
                } else if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBE) {
                    onBegin(x, beginPoint.y);
                    onMove(endPoint.x, y);
                }
                break;
        }
    }

    /**
     * 复制一个
     */
    public IMGShapeTrack newTrack() {
        // Copies shape, colour and geometry, including arrowLen, which isRegion needs; focus and
        // handle flags are not copied.
        IMGShapeTrack track = new IMGShapeTrack();
        track.shape = this.shape;
        track.color = this.color;
        track.beginPoint.set(this.beginPoint);
        track.endPoint.set(this.endPoint);
        track.arrowPath.set(this.arrowPath);
        track.rectF.set(this.rectF);
        track.arrowLen = this.arrowLen;
        return track;
    }

    public void reset() {
        // (-1,-1) is the same unset state the points get at construction; shape, colour and focus
        // are kept.
        beginPoint.set(-1, -1);
        endPoint.set(-1, -1);
        arrowPath.reset();
        rectF.setEmpty();
    }

    public boolean isEmpty() {
        // Stays true after onBegin alone, since neither rectF nor the path is built until the
        // first onMove or scale.
        return arrowPath.isEmpty() && rectF.isEmpty();
    }

    public boolean isNotStandard() {
        // True when the two points are less than offsetPoint apart, meaning the drag is too short
        // to form a shape.
        return calDistance(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y) < offsetPoint;
    }

    public void setFocus(boolean focus) {
        isFocus = focus;
    }

    private void flushToPathAndRect() {
        float bx = beginPoint.x, by = beginPoint.y;
        float ex = endPoint.x, ey = endPoint.y;
        // min and max normalise the box, so begin may be at any corner relative to end.
        rectF.left = Math.min(bx, ex);
        rectF.top = Math.min(by, ey);
        rectF.right = Math.max(bx, ex);
        rectF.bottom = Math.max(by, ey);
        switch (this.shape) {
            case ARROW:
                double length = Math.sqrt((ex - bx) * (ex - bx) + (ey - by) * (ey - by));
                arrowLen = (float) length;
                // (x3,y3) is the base of the head, arrowHeight back from the tip along the line.
                // For example, with begin (0,0), end (100,0) and arrowHeight 23: x3 = 100 -
                // 23/100*100 = 77 and y3 = 0.
                float x3 = (float) (ex - arrowHeight / length * (ex - bx));
                float y3 = (float) (ey - arrowHeight / length * (ey - by));
                double shaftLength = Math.sqrt((x3 - bx) * (x3 - bx) + (y3 - by) * (y3 - by));
                arrowPath.reset();
                arrowPath.moveTo(bx, by);
                // (y3-by, -(x3-bx))/shaftLength is the unit normal of the shaft. In the example it
                // is (0,-1), so with thickness 5 and width 11 the points are (77,-5), (77,-11),
                // tip (100,0), (77,11) and (77,5). This forms a wedge widening from the begin
                // point into a barbed head.
                arrowPath.lineTo((float) (x3 + arrowThick * (y3 - by) / shaftLength), (float) (y3 - arrowThick * (x3 - bx) / shaftLength));
                arrowPath.lineTo((float) (x3 + arrowWidth * (y3 - by) / shaftLength), (float) (y3 - arrowWidth * (x3 - bx) / shaftLength));
                arrowPath.lineTo(ex, ey);
                arrowPath.lineTo((float) (x3 - arrowWidth * (y3 - by) / shaftLength), (float) (y3 + arrowWidth * (x3 - bx) / shaftLength));
                arrowPath.lineTo((float) (x3 - arrowThick * (y3 - by) / shaftLength), (float) (y3 + arrowThick * (x3 - bx) / shaftLength));
                arrowPath.close();
                break;
        }
    }

    public boolean isScale(float x, float y) {
        switch (this.shape) {
            case ARROW:
                // The flags are stored for the following onScale calls; both can be true when the
                // points are close, and onScale then prefers the end.
                isMoveBegin = calDistance(x, y, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(x, y, endPoint.x, endPoint.y) <= offsetPoint;
                return isMoveEnd || isMoveBegin;
            case OVAL:
                // Oval handles sit at the midpoints of the four bounding edges, with cx and cy as
                // the centre.
                float cx = (beginPoint.x + endPoint.x) / 2, cy = (beginPoint.y + endPoint.y) / 2;
                isMoveBY = calDistance(x, y, cx, beginPoint.y) <= offsetPoint;
                isMoveEY = calDistance(x, y, cx, endPoint.y) <= offsetPoint;
                isMoveBX = calDistance(x, y, beginPoint.x, cy) <= offsetPoint;
                isMoveEX = calDistance(x, y, endPoint.x, cy) <= offsetPoint;
                return isMoveBX || isMoveBY || isMoveEX || isMoveEY;
            case RECT:
                isMoveBegin = calDistance(x, y, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(x, y, endPoint.x, endPoint.y) <= offsetPoint;
                isMoveBE = calDistance(x, y, beginPoint.x, endPoint.y) <= offsetPoint;
                isMoveEB = calDistance(x, y, endPoint.x, beginPoint.y) <= offsetPoint;
                return isMoveBegin || isMoveEnd || isMoveBE || isMoveEB;
        }
        return false;
    }

    public boolean isRegion(float x, float y) {
        switch (this.shape) {
            case OVAL:
            case RECT:
                // Hits only a border band of width offsetPoint on each side, not the interior. The
                // vertical edges have their span extended by offsetPoint; the horizontal edges do
                // not.
                int left = (int) Math.abs(x - rectF.left);
                int right = (int) Math.abs(x - rectF.right);
                int top = (int) Math.abs(y - rectF.top);
                int bottom = (int) Math.abs(y - rectF.bottom);
                return ((left <= offsetPoint || right <= offsetPoint)
                        && y <= rectF.bottom + offsetPoint
                        && y >= rectF.top - offsetPoint)
                        || ((bottom <= offsetPoint || top <= offsetPoint)
                        && x <= rectF.right
                        && x >= rectF.left);
            case ARROW:
                // Twice the triangle area divided by the base length gives the perpendicular
                // distance from the touch to the begin-end line, with arrowLen taken from the last
                // flush. The box test rejects hits on the line's extension past either end.
                boolean isArrowDis = (int) ((getArea(x, y, beginPoint.x, beginPoint.y, endPoint.x, endPoint.y)
                        * 2) / arrowLen) <= offsetPoint;
                boolean isRectDis = x >= rectF.left - offsetPoint && x <= rectF.right + offsetPoint
                        && y >= rectF.top - offsetPoint && y <= rectF.bottom + offsetPoint;
                return isArrowDis && isRectDis;
            default:
                return false;
        }
    }

    /**
     * 计算三点构成的三角形面积
     *
     * @return 面积
     */
    private float getArea(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Shoelace formula for (x1,y1), (x2,y2), (x3,y3).
        return Math.abs((x1 * y2 + x2 * y3 + x3 * y1 - x1 * y3 - x2 * y1 - x3 * y2) / 2.0F);
    }

    /**
     * 计算两点之间的距离
     */
    private double calDistance(float x1, float y1, float x2, float y2) {
        // Euclidean distance, compared throughout against offsetPoint as the touch radius.
        double v = Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2);
        if (v == 0) {
            return 0;
        }
        return Math.sqrt(v);
    }

}
