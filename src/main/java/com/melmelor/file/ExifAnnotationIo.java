/*
 * Stores drawn measurement shapes and a length unit in a JPEG's EXIF block through TpLib, and
 * rebuilds them on load. writeExif maps display coordinates to capture-image coordinates.
 * buildExifBytes then serializes a unit factor, an entry count and one FileHeader-plus-body per
 * shape behind an MD5-bearing IdRecord, and a signature is prepended before SaveExifToFile. On
 * load, extractExif strips that signature and parseAnnotations walks the same layout, mapping
 * coordinates back to screen space. computeDataSize, writeAnnotationEntry's per-type sizes and the
 * bytes buildExifBytes writes must agree byte for byte. saveAnnotatedImage burns shapes into the
 * bitmap, saves it as JPEG, then writes the EXIF block.
 */
package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.shape.ArrowShape;
import com.melmelor.shape.AngleMeasure;
import com.melmelor.shape.CircleMeasure;
import com.melmelor.shape.DoubleLineShape;
import com.melmelor.shape.LineShape;
import com.melmelor.shape.PointMarker;
import com.melmelor.shape.PolygonShape;
import com.melmelor.shape.RectangleShape;
import com.melmelor.shape.ScaleBarShape;
import com.melmelor.shape.Shape;
import com.melmelor.shape.ShapeFactory;
import com.melmelor.shape.TextShape;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;
import com.melmelor.toupview.TpLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * All members are static and keep no state between calls. Reading and writing both derive their
 * mapping from MainActivity.screenMaxPx and screenMinPx at call time, so those must hold the same
 * values on both sides for coordinates to come back where they were drawn.
 */
public class ExifAnnotationIo {

    /**
     * Filled by extractExif: data receives the EXIF block with its leading signature removed and
     * length its size. When the file has no usable block, data stays null, which parseAnnotations
     * turns into an empty list.
     */
    static class RawBuffer {
        int length = 0;
        byte[] data = null;
    }

    /**
     * Out-parameter of loadAnnotations. unitType receives the stored unit type and scale the unit
     * value recovered from the file. Both keep their defaults, 1.0 and 0, unless parsing reaches
     * the end.
     */
    public static class ImageScale {
        private double scale = 1.0f;
        private int unitType = 0;

        public double getScale() {
            return scale;
        }
        public int getUnitType() {
            return unitType;
        }
        public void setScale(double scale) {
            this.scale = scale;
        }
        public void setUnitType(int unitType) {
            this.unitType = unitType;
        }
    };

    /**
     * Reads the IdRecord, the ValueRecord holding the unit value as a double, and the DataBlock
     * whose count is the entry count. Then come the entries, then the unit type and one more
     * int. An unknown shape type or a bad count stops parsing and returns what was built.
     */
    private static List<Shape> parseAnnotations(RawBuffer buffer, int displayWidth, int displayHeight, ImageScale imageScale) {
        if (buffer.data == null) {
            return new ArrayList<Shape>();
        }

        List<Shape> shapeList = new ArrayList<Shape>();
        // fitRatio is the larger of the two display-to-screen ratios, so the whole display fits
        // the screen. Example with screenMaxPx 1000, screenMinPx 500 and a 4000x1000 display: the
        // ratios are 4 and 2, so fitRatio is 4.
        final float fitRatio = Math.max((float)displayWidth / (float)MainActivity.screenMaxPx,
                (float)displayHeight / (float)MainActivity.screenMinPx);
        // The shifts center the fitted display on the screen. With the numbers above, shiftX is
        // (1000 - 4000/4)/2 = 0 and shiftY is (500 - 1000/4)/2 = 125, so a stored point (400, 200)
        // lands at (100, 175).
        final float shiftX = ((float)MainActivity.screenMaxPx - (float)displayWidth / fitRatio) / 2.0f;
        final float shiftY = ((float)MainActivity.screenMinPx - (float)displayHeight / fitRatio) / 2.0f;

        int offset = 0;
        byte[] data = buffer.data;

        // Constructed only to step past the IdRecord; nothing from it is used here.
        new FileBytes.IdRecord(data, offset);
        offset += FileBytes.IdRecord.getSize();

        FileBytes.ValueRecord valueRecord = new FileBytes.ValueRecord(data, offset);
        offset += FileBytes.ValueRecord.getSize();
        // The stored double is the unit factor buildExifBytes received; it is turned back into a
        // scale only after all entries are read.
        double inchUnitValue = FileBytes.readDouble(valueRecord.data, 0);

        FileBytes.DataBlock block = new FileBytes.DataBlock(data, offset);
        offset += FileBytes.DataBlock.getSize();

        // block.count is the number of entries buildExifBytes wrote, which excludes calibration
        // shapes.
        for (int i = 0; i < block.count; i++) {
            // Kept so the fallback below can jump to the entry's end using header.size when no
            // shape is built.
            final int entryStart = offset;
            FileBytes.FileHeader header = new FileBytes.FileHeader(data, offset);
            offset += FileBytes.FileHeader.getSize();

            FileBytes.ShapeType shapeType = FileBytes.ShapeType.fromValue(header.type);
            // With an unknown type the body length is not known from the switch, so parsing stops
            // and imageScale keeps its defaults.
            if (shapeType == null)
                return shapeList;

            FileBytes.FloatRect rectF = header.rect;
            // The header rectangle's two corners, mapped to screen space. Lines, rectangles and
            // text use both, scale bars the first only; circles replace them with their own pairs.
            PointF[] points = new PointF[2];
            points[0] = new PointF(rectF.left / fitRatio + shiftX, rectF.top / fitRatio + shiftY);
            points[1] = new PointF(rectF.right / fitRatio + shiftX, rectF.bottom / fitRatio + shiftY);

            Shape shape = null;
            switch (shapeType) {
                case eTYPE_POINTCOUNT: {
                    int pointCount = FileBytes.readInt(data, offset);
                    offset += 4;

                    // The count may not exceed the number of whole point pairs left in data, so a
                    // corrupt count can't request an oversized array or a loop longer than the
                    // remaining bytes.
                    if (pointCount < 0 || pointCount > (data.length - offset) / FileBytes.FloatPair.getSize())
                        return shapeList;

                    PointF[] markerPoints = new PointF[pointCount];
                    for (int k = 0; k < pointCount; k++) {
                        FileBytes.FloatPair pair = new FileBytes.FloatPair(data, offset);
                        markerPoints[k] = new PointF(pair.xCoord / fitRatio + shiftX, pair.yCoord / fitRatio + shiftY);
                        offset += FileBytes.FloatPair.getSize();
                    }
                    shape = new PointMarker(markerPoints, fitRatio);
                }
                break;
                case eTYPE_RECT: {
                    FileBytes.RectType rectType = FileBytes.RectType.fromValue(FileBytes.readInt(data, offset));
                    offset += 4;

                    // The writer stores the rect type, then a 0, then the arrow flag; the first
                    // int read here is replaced by the second, which is the flag, 1 for an arrow.
                    int isArrow = FileBytes.readInt(data, offset);
                    offset += 4;

                    isArrow = FileBytes.readInt(data, offset);
                    offset += 4;

                    // two unused point records follow
                    offset += FileBytes.FloatPair.getSize() * 2;

                    // Any other rect type leaves shape null, so the entry is skipped through
                    // header.size.
                    switch (rectType) {
                        case RECTTYPE_LINE:
                            shape = 1 == isArrow ? new ArrowShape(points[0], points[1], fitRatio) :
                                    new LineShape(points[0], points[1], fitRatio);
                            break;
                        case RECTTYPE_RECTANGLE:
                            shape = new RectangleShape(points[0], points[1], fitRatio);
                            break;
                    }
                }
                break;
                case eTYPE_CIRCLE: {
                    FileBytes.CircleType circleType = FileBytes.CircleType.fromValue(FileBytes.readInt(data, offset));
                    offset += 4;

                    // Any circle type other than CIRCLETYPE_CIRCLE1 leaves shape null and is
                    // skipped through header.size.
                    if (circleType == FileBytes.CircleType.CIRCLETYPE_CIRCLE1) {
                        FileBytes.FloatPair pair1 = new FileBytes.FloatPair(data, offset);
                        offset += FileBytes.FloatPair.getSize();

                        FileBytes.FloatPair pair2 = new FileBytes.FloatPair(data, offset);
                        offset += FileBytes.FloatPair.getSize();

                        // Steps over the rest of the body as the writer lays it out: one zero
                        // pair, an int, then five more zero pairs.
                        int bufferLen = 4 + FileBytes.FloatPair.getSize() + FileBytes.FloatPair.getSize() * 5;
                        offset += bufferLen;

                        points[0] = new PointF(pair1.xCoord / fitRatio + shiftX, pair1.yCoord / fitRatio + shiftY);
                        points[1] = new PointF(pair2.xCoord / fitRatio + shiftX, pair2.yCoord / fitRatio + shiftY);

                        shape = new CircleMeasure(points[0], points[1], fitRatio);
                    }
                }
                break;
                case eTYPE_ANGLE: {
                    FileBytes.FloatPair pair1 = new FileBytes.FloatPair(data, offset);
                    offset += FileBytes.FloatPair.getSize();

                    FileBytes.FloatPair pair2 = new FileBytes.FloatPair(data, offset);
                    offset += FileBytes.FloatPair.getSize();

                    FileBytes.FloatPair pair3 = new FileBytes.FloatPair(data, offset);
                    offset += FileBytes.FloatPair.getSize();

                    // The second stored point is passed first and the first second; the writer
                    // stores the corner handles in handle order, so this order decides which point
                    // AngleMeasure treats as which.
                    PointF pt1 = new PointF(pair2.xCoord / fitRatio + shiftX, pair2.yCoord / fitRatio + shiftY);
                    PointF pt2 = new PointF(pair1.xCoord / fitRatio + shiftX, pair1.yCoord / fitRatio + shiftY);
                    PointF pt3 = new PointF(pair3.xCoord / fitRatio + shiftX, pair3.yCoord / fitRatio + shiftY);

                    shape = new AngleMeasure(pt1, pt2, pt3, fitRatio);
                }
                break;
                case eTYPE_PARALLEL2: {
                    int isLine = FileBytes.readInt(data, offset);
                    offset += 4;

                    // The writer stores the Line2Type value and then 4; only the second survives
                    // in isLine.
                    isLine = FileBytes.readInt(data, offset);
                    offset += 4;

                    // The writer always emits eight pairs, zero-filled past the shape's handles;
                    // only the first six are used below.
                    FileBytes.FloatPair[] pairs = new FileBytes.FloatPair[8];
                    for (int k = 0; k < 8; k++) {
                        pairs[k] = new FileBytes.FloatPair(data, offset);
                        offset += FileBytes.FloatPair.getSize();
                    }

                    int iLinetype = FileBytes.readInt(data, offset);
                    offset += 4;

                    FileBytes.NestedRecord nestedRecord = new FileBytes.NestedRecord(data, offset);
                    offset += FileBytes.NestedRecord.getSize();

                    FileBytes.FloatPair pair = new FileBytes.FloatPair(data, offset);
                    offset += FileBytes.FloatPair.getSize();

                    PointF pt1 = new PointF(pairs[0].xCoord / fitRatio + shiftX, pairs[0].yCoord / fitRatio + shiftY);
                    PointF pt2 = new PointF(pairs[1].xCoord / fitRatio + shiftX, pairs[1].yCoord / fitRatio + shiftY);
                    PointF pt3 = new PointF(pairs[2].xCoord / fitRatio + shiftX, pairs[2].yCoord / fitRatio + shiftY);
                    PointF pt4 = new PointF(pairs[3].xCoord / fitRatio + shiftX, pairs[3].yCoord / fitRatio + shiftY);
                    PointF pt5 = new PointF(pairs[4].xCoord / fitRatio + shiftX, pairs[4].yCoord / fitRatio + shiftY);
                    PointF pt6 = new PointF(pairs[5].xCoord / fitRatio + shiftX, pairs[5].yCoord / fitRatio + shiftY);

                    // Pairs are handed over in the order 0, 5, 1, 4, 2, 3, pairing the outer
                    // points first; changing this order changes which handles DoubleLineShape
                    // joins.
                    shape = new DoubleLineShape(pt1, pt6, pt2, pt5, pt3, pt4, fitRatio);
                }
                break;
                case eTYPE_POLY: {
                    int polyCount = FileBytes.readInt(data, offset);
                    offset += 4;

                    // Same bound as for point markers: the count may not exceed the whole pairs
                    // remaining in data.
                    if (polyCount < 0 || polyCount > (data.length - offset) / FileBytes.FloatPair.getSize())
                        return shapeList;

                    Vector<PointF> vecPoints = new Vector<PointF>();
                    for (int k = 0; k < polyCount; k++) {
                        FileBytes.FloatPair pair = new FileBytes.FloatPair(data, offset);
                        offset += FileBytes.FloatPair.getSize();
                        vecPoints.add(new PointF(pair.xCoord / fitRatio + shiftX, pair.yCoord / fitRatio + shiftY));
                    }
                    shape = new PolygonShape(vecPoints, fitRatio);
                }
                break;
                case eTYPE_TEXT: {
                    new FileBytes.SettingsRecord(data, offset);
                    offset += FileBytes.SettingsRecord.getSize();

                    // The writer stores the line color, then 0, then the label's byte length; only
                    // the length is used here.
                    int iLocaPos = FileBytes.readInt(data, offset);
                    offset += 4;

                    int iLineColor = FileBytes.readInt(data, offset);
                    offset += 4;

                    int iStrLen = FileBytes.readInt(data, offset);
                    offset += 4;

                    // A length that is negative or longer than what is left in data stops parsing
                    // before any copy.
                    if (iStrLen < 0 || iStrLen > data.length - offset)
                        return shapeList;

                    byte[] strBytes = new byte[iStrLen];
                    for (int k = 0; k < iStrLen; ++k, ++offset) {
                        strBytes[k] = data[offset];
                    }

                    // Decoded with the platform default charset, the same one getBytes uses when
                    // the label is written.
                    String str = new String(strBytes);

                    shape = new TextShape(points[0], points[1], fitRatio);
                    shape.setLabel(str);
                }
                break;
                case eTYPE_SCALEBAR: {
                    // The body is three ints, two doubles and two ints, 36 bytes, matching the 20
                    // + 16 counted on write; the scale bar is rebuilt from the header's first
                    // corner alone.
                    int iSbSize = FileBytes.readInt(data, offset);
                    offset += 4;

                    int iLineColor = FileBytes.readInt(data, offset);
                    offset += 4;

                    iLineColor = FileBytes.readInt(data, offset);
                    offset += 4;

                    double dImageDevUnit = FileBytes.readDouble(data, offset);
                    offset += 8;

                    double dSbDevUnit = FileBytes.readDouble(data, offset);
                    offset += 8;

                    int iBarPostion = FileBytes.readInt(data, offset);
                    offset += 4;

                    int iLabelPosition = FileBytes.readInt(data, offset);
                    offset += 4;

                    PointF pt = new PointF(points[0].x, points[0].y);
                    shape = new ScaleBarShape(pt, fitRatio);
                }
                break;
            }

            if (null != shape) {
                PointF ctrlPos = shape.getCenter();

                // controlOffset is the control point's offset from the center times the write scale.
                // Dividing by fitRatio brings it back to shape space, exactly so when capture and
                // display widths match. Text and scale bars store a zero offset.
                ctrlPos.x += header.controlOffset.xCoord / fitRatio;
                ctrlPos.y += header.controlOffset.yCoord / fitRatio;
                // Any nonzero value counts as movable; the writer stores -1 for movable and 0
                // otherwise.
                boolean movable = 0 != header.movable;
                shape.setMovable(movable);

                shape.setControlPoint(ctrlPos);

                // The header color is stored with red and blue swapped, so toColor swaps it back
                // before matching the palette.
                shape.setLineColor(toColor(header.lineStyle.color));
                // The first int of the line style's pair holds the stroke width written by
                // thicknessToWidth.
                shape.setThickness(toThickness(header.lineStyle.intPair.int1));
                shapeList.add(shape);
            } else {
                // No shape was built, so offset moves to the entry's end: its start plus size,
                // the header and body size recorded in the header, whatever the switch read.
                offset = entryStart + header.size;
            }
        }

        // The two ints after the entries: the unit type and a value the writer always stores as 0.
        int iUnitType = FileBytes.readInt(data, offset);
        offset += 4;

        int annoMaxPoints = FileBytes.readInt(data, offset);
        offset += 4;

        imageScale.setUnitType(iUnitType);
        // Recovers the caller's unit value. Example: saving unit type 3 with unitValue 0.5 stores
        // 1e3 x 0.5 = 500. Here, unitScale gives 1e3/500 = 2, and the scale is 1/2 = 0.5. An
        // unknown type gives a factor of 1 and a scale of 1.0.
        imageScale.setScale(1.0 / unitScale(inchUnitValue, iUnitType));

        return shapeList;
    }

    /**
     * Extraction and parsing run in sequence; if the file has no usable EXIF block, the list is
     * empty and imageScale is left unchanged.
     */
    public static List<Shape> loadAnnotations(String targetPath, int displayWidth, int displayHeight, ImageScale imageScale) {
        RawBuffer buffer = new RawBuffer();

        extractExif(targetPath, buffer);

        return parseAnnotations(buffer, displayWidth, displayHeight, imageScale);
    }

    private static void extractExif(String targetPath, RawBuffer buf) {
        // The raw EXIF bytes come from TpLib; a null result leaves buf.data null.
        byte[] exif = TpLib.getInstance().ExtractExifFromFile(targetPath);

        // Blocks of 16 bytes or fewer, and those not starting with headerSignature, leave buf
        // untouched, so the parser returns no shapes.
        if (null == exif || exif.length <= 16) {
            return;
        }

        if (!FileBytes.headerSignature.matches(exif)) {
            return;
        }

        // Drops the leading signature, leaving the IdRecord at offset 0 where parseAnnotations
        // expects it.
        buf.data = new byte[buf.length = exif.length - FileBytes.Signature.getSize()];

        if (null == buf.data) {
            buf.length = 0;
        } else if (exif.length - FileBytes.Signature.getSize() >= 0) {
            System.arraycopy(exif, FileBytes.Signature.getSize(), buf.data, 0, exif.length - FileBytes.Signature.getSize());
        }
    }

    /**
     * Returns the body size: the ValueRecord and DataBlock, plus a FileHeader and a body per
     * non-calibration shape. Each per-type term must match both writeAnnotationEntry's totalSize
     * and the bytes buildExifBytes writes, or the body buffer overflows or parsing drifts.
     */
    private static int computeDataSize(List<Shape> shapeList) {
        int dataSize = FileBytes.ValueRecord.getSize() + FileBytes.DataBlock.getSize();

        for (int i = 0; i < shapeList.size(); ++i) {
            Shape shape = shapeList.get(i);

            // Calibration shapes get no header and no bytes; buildExifBytes has no case for them
            // either.
            if (shape.getType() == GraphicType.TYPE_CALIBRATION)
                continue;

            dataSize += FileBytes.FileHeader.getSize();

            switch (shape.getType()) {
                case TYPE_LINE:
                case TYPE_ARROWLINE:
                case TYPE_RECTANGLE:
                    /* type, islineend, judge */
                    dataSize += 4 * 3;
                    dataSize += FileBytes.FloatPair.getSize() * 2;
                    break;
                case TYPE_CIRCLE:
                    // Circle type and a zero int, plus eight pairs: two handle points, one zero
                    // pair and five more zero pairs.
                    dataSize += 4 * 2;
                    dataSize += FileBytes.FloatPair.getSize() * 8;
                    break;
                case TYPE_DOT:
                    // A count int plus one pair per handle, as for polygons.
                    dataSize += 4;
                    dataSize += FileBytes.FloatPair.getSize() * shape.getHandleCount();
                    break;
                case TYPE_CORNER:
                    // Sized for exactly three handles, while the writer loops over every handle; a
                    // corner shape with another handle count would not fit its slot.
                    dataSize += FileBytes.FloatPair.getSize() * 3;
                    break;
                case TYPE_TEXT:
                    dataSize += FileBytes.SettingsRecord.getSize();
                    // Three ints (color, zero, length) precede the label's default-charset bytes.
                    dataSize += 12;
                    dataSize += shape.getLabel().getBytes().length;
                    break;
                case TYPE_POLYGON:
                    dataSize += 4;
                    dataSize += FileBytes.FloatPair.getSize() * shape.getHandleCount();
                    break;
                case TYPE_SCALEBAR:
                    /* sbsize, linecolor, linecolor, unit, unit, position, position */
                    dataSize += 20;
                    // 20 bytes are five ints and 16 are two doubles, 36 in all.
                    dataSize += 16;

                    break;
                case TYPE_DOUBLELINE:
                    // Three ints, nine pairs (eight points plus a label pair) and one
                    // NestedRecord.
                    dataSize += 4 * 3;
                    dataSize += FileBytes.FloatPair.getSize() * 9;
                    dataSize += FileBytes.NestedRecord.getSize();
                    break;
            }
        }
        return dataSize;
    }

    /**
     * Serializes shapeList into the IdRecord-prefixed block. unitValue is the factor from
     * unitFactor, and scale with shiftX and shiftY maps each handle center to capture-image
     * coordinates as x * scale + shiftX.
     */
    private static byte[] buildExifBytes(List<Shape> shapeList, double unitValue, int unitType, float scale, float shiftX, float shiftY) {
        FileBytes.IdRecord idRecord = new FileBytes.IdRecord();
        int i, n;
        idRecord.signature = FileBytes.headerSignature;
        // The dataSize field carries the body byte count from computeDataSize. Both
        // the body buffer and out are sized from it, so every byte written below must be counted
        // there.
        idRecord.dataSize = computeDataSize(shapeList);

        // The IdRecord, the body, and 8 bytes for the trailing unit type and zero int.
        byte[] out = new byte[idRecord.getSize() + idRecord.dataSize + 8];
        byte[] buffer = new byte[idRecord.dataSize];

        i = 0;
        int offset = 0;
        FileBytes.ValueRecord valueRecord = new FileBytes.ValueRecord(unitValue);
        // The unit factor comes first in the body, followed by the entry count, matching
        // parseAnnotations' read order.
        offset = valueRecord.write(buffer, offset);

        // n counts only non-calibration shapes, so the stored count equals the number of entries
        // that follow.
        for (i = 0, n = 0; i < shapeList.size(); ++i) {
            Shape shape = shapeList.get(i);
            if (shape.getType() != GraphicType.TYPE_CALIBRATION) {
                n++;
            }
        }

        FileBytes.DataBlock block = new FileBytes.DataBlock(n);
        offset = block.write(buffer, offset);

        for (i = 0; i < shapeList.size(); ++i) {
            Shape shape = shapeList.get(i);
            Vector<PointHandle> vecHandles = shape.getHandles();

            int linecolor = colorToArgb(shape.getLineColor());
            int lineThick = thicknessToWidth(shape.getThickness());
            // Stored as -1 when movable; the reader accepts any nonzero value.
            int movable = shape.isMovable() ? -1 : 0;
            int ext = 0;

            PointF pos = shape.getControlPosition();
            PointF mid = shape.getCenter();
            // off stays null when either the control position or the center is missing.
            PointF off = null;
            if (null != pos && null != mid) {
                off = new PointF(pos.x - mid.x, pos.y - mid.y);
            }

            switch (shape.getType()) {
                case TYPE_LINE:
                case TYPE_ARROWLINE:
                case TYPE_RECTANGLE: {
                    // Lines and arrows are also written as TYPE_RECTANGLE entries; the rect type
                    // int written next is what tells them apart on load.
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_RECTANGLE, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX, shiftY, offset);

                    int rt, islineend = 0;

                    if (shape.getType() == GraphicType.TYPE_LINE ||
                            shape.getType() == GraphicType.TYPE_ARROWLINE) {
                        rt = FileBytes.RectType.RECTTYPE_LINE.getValue();
                    } else if (shape.getType() == GraphicType.TYPE_RECTANGLE) {
                        rt = FileBytes.RectType.RECTTYPE_RECTANGLE.getValue();
                    } else {
                        rt = 0;
                    }

                    offset = FileBytes.writeInt(buffer, offset, rt);

                    if (shape.getType() == GraphicType.TYPE_ARROWLINE) {
                        islineend = 1;
                    }

                    // A 0 and then the arrow flag, in the order parseAnnotations expects.
                    offset = FileBytes.writeInt(buffer, offset, 0);
                    offset = FileBytes.writeInt(buffer, offset, islineend);

                    // Two zero pairs fill the space the reader skips.
                    FileBytes.FloatPair pair = new FileBytes.FloatPair();
                    offset = pair.write(buffer, offset);
                    offset = pair.write(buffer, offset);
                    break;
                }
                case TYPE_CIRCLE:
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_CIRCLE, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX, shiftY, offset);

                    // Needs at least two handles; their centers become the stored pair1 and pair2,
                    // the only circle points read back.
                    offset = FileBytes.writeInt(buffer, offset, FileBytes.CircleType.CIRCLETYPE_CIRCLE1.getValue());

                    FileBytes.FloatPair pair1 = new FileBytes.FloatPair();
                    pair1.xCoord = vecHandles.get(0).getCenter().x * scale + shiftX;
                    pair1.yCoord = vecHandles.get(0).getCenter().y * scale + shiftY;
                    offset = pair1.write(buffer, offset);

                    FileBytes.FloatPair pair2 = new FileBytes.FloatPair();
                    pair2.xCoord = vecHandles.get(1).getCenter().x * scale + shiftX;
                    pair2.yCoord = vecHandles.get(1).getCenter().y * scale + shiftY;
                    offset = pair2.write(buffer, offset);

                    FileBytes.FloatPair pair3 = new FileBytes.FloatPair();
                    // One zero pair, a zero int and five more zero pairs complete the body counted
                    // in computeDataSize.
                    offset = pair3.write(buffer, offset);

                    offset = FileBytes.writeInt(buffer, offset, 0);

                    for (int k = 0; k < 5; ++k)
                        offset = pair3.write(buffer, offset);
                    break;
                case TYPE_DOT:
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_DOT, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX, shiftY, offset);

                    // The handle count is written ahead of the points so the reader can size its
                    // array.
                    offset = FileBytes.writeInt(buffer, offset, vecHandles.size());

                    for (int k = 0; k < vecHandles.size(); ++k) {
                        FileBytes.FloatPair pair = new FileBytes.FloatPair();
                        pair.xCoord = vecHandles.get(k).getCenter().x * scale + shiftX;
                        pair.yCoord = vecHandles.get(k).getCenter().y * scale + shiftY;
                        offset = pair.write(buffer, offset);
                    }
                    break;
                case TYPE_POLYGON:
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_POLYGON, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX, shiftY, offset);

                    offset = FileBytes.writeInt(buffer, offset, vecHandles.size());

                    for (int k = 0; k < vecHandles.size(); ++k) {
                        FileBytes.FloatPair pair = new FileBytes.FloatPair();
                        pair.xCoord = vecHandles.get(k).getCenter().x * scale + shiftX;
                        pair.yCoord = vecHandles.get(k).getCenter().y * scale + shiftY;
                        offset = pair.write(buffer, offset);
                    }
                    break;
                case TYPE_CORNER:
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_CORNER, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX, shiftY, offset);

                    // Writes one pair per handle; the reader always reads three.
                    for (int k = 0; k < vecHandles.size(); ++k) {
                        FileBytes.FloatPair pair = new FileBytes.FloatPair();
                        pair.xCoord = vecHandles.get(k).getCenter().x * scale + shiftX;
                        pair.yCoord = vecHandles.get(k).getCenter().y * scale + shiftY;
                        offset = pair.write(buffer, offset);
                    }
                    break;
                case TYPE_TEXT:
                    // The same byte array length is passed as text_len, so the header's size
                    // covers the label exactly.
                    byte[] text = shape.getLabel().getBytes();

                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_TEXT, vecHandles,
                            linecolor, off, movable, lineThick, text.length, scale, shiftX, shiftY, offset);

                    FileBytes.SettingsRecord settingsRecord = new FileBytes.SettingsRecord();
                    offset = settingsRecord.write(buffer, offset);

                    // Color, 0 and the length come before the raw label bytes; the reader uses
                    // only the length.
                    offset = FileBytes.writeInt(buffer, offset, linecolor);
                    offset = FileBytes.writeInt(buffer, offset, 0);
                    offset = FileBytes.writeInt(buffer, offset, text.length);

                    for (int k = 0; k < text.length; ++k) {
                        buffer[offset++] = text[k];
                    }
                    break;
                case TYPE_DOUBLELINE:
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_DOUBLELINE, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX,  shiftY, offset);

                    // The Line2Type value, then 4, then eight pairs, an int 0, a NestedRecord and
                    // a zero label pair, matching the double-line body the reader walks.
                    offset = FileBytes.writeInt(buffer, offset, FileBytes.Line2Type.LINE2TYPE_PARALLEL2.getValue());
                    offset = FileBytes.writeInt(buffer, offset, 4);

                    for (int k = 0; k < 8; ++k) {
                        FileBytes.FloatPair pair = new FileBytes.FloatPair();
                        // Handles beyond the eighth are not written; missing ones are written as
                        // zero pairs.
                        if (k < vecHandles.size()) {
                            pair.xCoord = vecHandles.get(k).getCenter().x * scale + shiftX;
                            pair.yCoord = vecHandles.get(k).getCenter().y * scale + shiftY;
                        }
                        offset = pair.write(buffer, offset);
                    }

                    offset = FileBytes.writeInt(buffer, offset, 0);

                    FileBytes.NestedRecord nestedRecord = new FileBytes.NestedRecord();
                    nestedRecord.int1 = 2;
                    nestedRecord.intPair.int1 = lineThick;
                    nestedRecord.color = linecolor;
                    offset = nestedRecord.write(buffer, offset);

                    FileBytes.FloatPair pair_label = new FileBytes.FloatPair();
                    offset = pair_label.write(buffer, offset);
                    break;
                case TYPE_SCALEBAR:
                    offset = writeAnnotationEntry(buffer, GraphicType.TYPE_SCALEBAR, vecHandles,
                            linecolor, off, movable, lineThick, ext, scale, shiftX, shiftY, offset);

                    // Two doubles follow the three ints: the bar length divided by the unit
                    // factor, then the raw bar length. The cast requires that a TYPE_SCALEBAR
                    // shape is a ScaleBarShape.
                    offset = FileBytes.writeInt(buffer, offset, 25);
                    offset = FileBytes.writeInt(buffer, offset, linecolor);
                    offset = FileBytes.writeInt(buffer, offset, FileBytes.swapRedBlue(0xFF000000));

                    ScaleBarShape sb = (ScaleBarShape)shape;
                    double deviceUnit = sb.getBarLength();
                    offset = FileBytes.writeDouble(buffer , offset, deviceUnit / unitValue);
                    offset = FileBytes.writeDouble(buffer, offset, deviceUnit);
                    offset = FileBytes.writeInt(buffer, offset, 1);
                    offset = FileBytes.writeInt(buffer, offset, 0);
                    break;
            }
        }

        // The digest input starts with dataSize written as a 4-byte int.
        byte[] buf = new byte[4];
        FileBytes.writeInt(buf, 0, idRecord.dataSize);

        // Any exception, including one from the digest calls, is printed, and out is returned with
        // only what was written before the throw.
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(buf);
            // The digest covers the 4-byte size followed by the first (dataSize - IdRecord size)
            // body bytes.
            digester.update(buffer, 0, idRecord.dataSize - idRecord.getSize());
            idRecord.digest = digester.digest();

            offset = 0;
            // The IdRecord carries the digest, so it is written only after the body is complete.
            offset = idRecord.write(out, offset);

            for (i = 0; i < idRecord.dataSize; ++i) {
                out[offset++] = buffer[i];
            }

            // The unit type and a zero int trail the body; parseAnnotations reads them after the
            // last entry.
            offset = FileBytes.writeInt(out, offset, unitType);
            offset = FileBytes.writeInt(out, offset, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * When shapeList is empty, the bitmap is not drawn on or saved, but the EXIF block is still
     * written to targetFile. The bitmap is changed in place when shapes are drawn.
     */
    public static void saveAnnotatedImage(Bitmap bitmap, int displayWidth, int displayHeight, File targetFile, List<Shape> shapeList, double unitValue, int unitType) {
        if (shapeList.size() > 0) {
            float fitRatio = Math.max((float) displayWidth / (float) MainActivity.screenMaxPx,
                    (float) displayHeight / (float) MainActivity.screenMinPx);
            // zoomRatio converts display pixels to bitmap pixels; it is 1 when the bitmap is
            // display-sized.
            float zoomRatio = (float) bitmap.getWidth() / (float) displayWidth;
            float totalRatio = fitRatio * zoomRatio;
            // These shifts are the negatives of the reader's, scaled later by the canvas. Example:
            // fitRatio 4, a 4000x1000 bitmap and display, screen 1000x500: shiftY = (1000/4 -
            // 500)/2 = -125, so screen (100, 175) draws at (400, 200), the same place
            // parseAnnotations reads it from.
            float shiftX = ((float) bitmap.getWidth() / totalRatio - (float) MainActivity.screenMaxPx) / 2.0f;
            float shiftY = ((float) bitmap.getHeight() / totalRatio - (float) MainActivity.screenMinPx) / 2.0f;

            drawAnnotations(bitmap, shapeList, fitRatio, zoomRatio, shiftX, shiftY);
            try {
                // Opened with append false, so any existing file is replaced by the JPEG at
                // quality 100.
                FileOutputStream fos = new FileOutputStream(targetFile, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The EXIF block is given an empty list, so it carries only the unit value and type; the
        // shapes exist only as pixels in the saved image.
        writeExif(bitmap.getWidth(), bitmap.getHeight(), displayWidth, displayHeight, targetFile.getPath(), new ArrayList<Shape>(), unitValue, unitType);
    }

    /**
     * Writes the annotation block for shapeList into targetPath. Coordinates are given in screen
     * space, and captureWidth/displayWidth rescales them when the stored image is larger than the
     * display.
     */
    public static void writeExif(int captureWidth, int captureHeight, int displayWidth, int displayHeight, String targetPath, List<Shape> shapeList, double unitValue, int unitType) {
        float fitRatio = Math.max((float)displayWidth / (float)MainActivity.screenMaxPx,
                (float)displayHeight / (float)MainActivity.screenMinPx);
        // The inverse of the reader's shift. Example: a 4000x1000 display on a 1000x500 screen
        // gives fitRatio 4 and shiftY = (1000 - 2000)/2 = -500, so a screen y of 175 is stored as
        // 175 * 4 - 500 = 200.
        float shiftX = ((float)displayWidth - (float)MainActivity.screenMaxPx * fitRatio) / 2.0f;
        float shiftY = ((float)displayHeight - (float)MainActivity.screenMinPx * fitRatio) / 2.0f;

        // both axes are scaled by the width ratio
        byte[] buffer = buildExifBytes(shapeList, unitFactor(1.0 / unitValue, unitType),
                unitType, fitRatio * ((float)captureWidth / (float)displayWidth),
                ((float)captureWidth - (float) displayWidth * ((float)captureWidth / (float)displayWidth)) / 2.0f + shiftX * ((float)captureWidth / (float)displayWidth),
                ((float)captureHeight - (float) displayHeight * ((float)captureWidth / (float)displayWidth)) / 2.0f + shiftY * ((float)captureWidth / (float)displayWidth));

        // The signature goes in front of the IdRecord; extractExif checks it and strips it on
        // load.
        byte[] exif = new byte[buffer.length + FileBytes.Signature.getSize()];

        int startAt = FileBytes.headerSignature.write(exif, 0);
        System.arraycopy(buffer, 0, exif, startAt, buffer.length);
        // TpLib receives the target, a second path built by MyApp.getAppFilePath from "tmp.jpg",
        // and the finished block.
        TpLib.getInstance().SaveExifToFile(targetPath, MyApp.getAppFilePath("tmp.jpg"), exif);
    }

    /**
     * Writes one FileHeader at offsetSize and returns the offset just past it; the caller writes
     * the body there. handleList must have at least one handle, and two for rectangles and text.
     */
    private static int writeAnnotationEntry(byte[] buffer, GraphicType graphicType, List<PointHandle> handleList, int color,
                                            PointF offset, int movable, int thick, int text_len, float scale, float shiftX, float shiftY, int offsetSize) {
        int totalSize = 0;

        FileBytes.ShapeType shapeType = FileBytes.ShapeType.eTYPE_POINT;
        FileBytes.FloatRect rectF = new FileBytes.FloatRect();
        FileBytes.LabelType labelType = FileBytes.LabelType.LabelTypeNone;

        // Both corners start at the first handle, so types that don't set right and bottom below
        // store a one-point rectangle.
        rectF.left = handleList.get(0).getCenter().x * scale + shiftX;
        rectF.top = handleList.get(0).getCenter().y * scale + shiftY;
        rectF.right = handleList.get(0).getCenter().x * scale + shiftX;
        rectF.bottom = handleList.get(0).getCenter().y * scale + shiftY;

        switch (graphicType) {
            case TYPE_LINE:
            case TYPE_ARROWLINE:
            case TYPE_RECTANGLE:
                /* type, islineend, judge */
                totalSize += 4 * 3;
                totalSize += FileBytes.FloatPair.getSize() * 2;
                rectF.right = handleList.get(1).getCenter().x * scale + shiftX;
                rectF.bottom = handleList.get(1).getCenter().y * scale + shiftY;
                shapeType = FileBytes.ShapeType.eTYPE_RECT;
                labelType = FileBytes.LabelType.LabelTypePerimeter;
                if (graphicType == GraphicType.TYPE_LINE || graphicType == GraphicType.TYPE_ARROWLINE)
                    labelType = FileBytes.LabelType.LabelTypeLength;
                break;
            case TYPE_CIRCLE:
                totalSize += 4 * 2;
                totalSize += FileBytes.FloatPair.getSize() * 8;
                shapeType = FileBytes.ShapeType.eTYPE_CIRCLE;
                labelType = FileBytes.LabelType.LabelTypeDiameter;
                break;
            case TYPE_DOT:
                totalSize += 4;
                totalSize += FileBytes.FloatPair.getSize() * handleList.size();
                shapeType = FileBytes.ShapeType.eTYPE_POINTCOUNT;
                labelType = FileBytes.LabelType.LabelTypePerimeter;
                break;
            case TYPE_POLYGON:
                totalSize += 4;
                totalSize += FileBytes.FloatPair.getSize() * handleList.size();
                shapeType = FileBytes.ShapeType.eTYPE_POLY;
                labelType = FileBytes.LabelType.LabelTypePerimeter;
                break;
            case TYPE_CORNER:
                totalSize += FileBytes.FloatPair.getSize() * 3;
                shapeType = FileBytes.ShapeType.eTYPE_ANGLE;
                labelType = FileBytes.LabelType.LabelTypeAngle;
                break;
            case TYPE_TEXT:
                totalSize += FileBytes.SettingsRecord.getSize();
                totalSize += 12;
                totalSize += text_len * 1;
                rectF.right = handleList.get(1).getCenter().x * scale + shiftX;
                rectF.bottom = handleList.get(1).getCenter().y * scale + shiftY;
                shapeType = FileBytes.ShapeType.eTYPE_TEXT;
                labelType = FileBytes.LabelType.LabelTypeNone;
                break;
            case TYPE_SCALEBAR:
                totalSize += 20;
                totalSize += 16;
                shapeType = FileBytes.ShapeType.eTYPE_SCALEBAR;
                labelType = FileBytes.LabelType.LabelTypeLength;
                break;
            case TYPE_DOUBLELINE:
                totalSize += 4 * 3;
                totalSize += FileBytes.FloatPair.getSize() * 9;
                totalSize += FileBytes.NestedRecord.getSize();
                shapeType = FileBytes.ShapeType.eTYPE_PARALLEL2;
                labelType = FileBytes.LabelType.LabelTypeDistance;
                break;
            default:
                break;
        }

        // size holds header plus body size, and parseAnnotations uses it to advance past
        // entries it builds no shape from. Each per-type total above must equal computeDataSize's
        // term and the bytes the caller writes after this header.
        totalSize += FileBytes.FileHeader.getSize();

        FileBytes.FileHeader fileHeader = new FileBytes.FileHeader();
        FileBytes.NestedRecord nestedRecord = new FileBytes.NestedRecord();
        nestedRecord.int1 = 0;
        nestedRecord.intPair = new FileBytes.IntPair();
        nestedRecord.intPair.int1 = thick;
        nestedRecord.intPair.int2 = 1;
        nestedRecord.color = FileBytes.swapRedBlue(color);

        FileBytes.FloatPair pair = new FileBytes.FloatPair();
        // Text and scale bars store a zero control offset; every other type needs a non-null
        // offset, scaled into capture-image units.
        if (graphicType != GraphicType.TYPE_TEXT && graphicType != GraphicType.TYPE_SCALEBAR) {
            pair.xCoord = offset.x * scale;
            pair.yCoord = offset.y * scale;
        } else {
            pair.xCoord = 0;
            pair.yCoord = 0;
        }

        // size and type are what parseAnnotations uses to recognize and, if needed, skip this
        // entry.
        fileHeader.size = totalSize;
        fileHeader.type = shapeType.getValue();
        fileHeader.rect = rectF;
        fileHeader.int3 = 1;
        fileHeader.lineStyle = nestedRecord;
        fileHeader.int4 = 0;
        fileHeader.movable = movable;
        int label = labelType.getValue();
        fileHeader.controlOffset = pair;

        return fileHeader.write(buffer, offsetSize);
    }

    /**
     * Draws every non-calibration shape onto bitmap, with screen coordinates mapped as (p + shift)
     * * baseScale * zoomScale; a null bitmap draws nothing.
     */
    public static void drawAnnotations(Bitmap bitmap, List<Shape> shapeList, float baseScale, float zoomScale, float shiftX, float shiftY) {
        if (null == bitmap) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        float totalScale = baseScale * zoomScale;
        // Scale is set before translate, so the shift is applied in screen units before scaling;
        // swapping the two calls would change the placement.
        canvas.scale(totalScale, totalScale);
        canvas.translate(shiftX, shiftY);

        for (Shape shape : shapeList) {
            if (shape.getType() == GraphicType.TYPE_CALIBRATION) continue;

            // Clears the selection on the shape object itself, so it stays unselected after the
            // call and selection highlights never reach the saved image.
            shape.setSelected(false);
            shape.draw(canvas);
        }
    }

    /**
     * Maps a stored header color back to a palette entry by exact match after the red and blue
     * swap; any color not in the palette comes back as COLOR_LINE1.
     */
    private static LineColor toColor(int argb) {
        argb = FileBytes.swapRedBlueOpaque(argb);

        if (argb == ShapeFactory.lineColor2) {
            return LineColor.COLOR_LINE2;
        }

        if (argb == ShapeFactory.lineColor3) {
            return LineColor.COLOR_LINE3;
        }

        if (argb == ShapeFactory.lineColor4) {
            return LineColor.COLOR_LINE4;
        }

        if (argb == ShapeFactory.lineColor5) {
            return LineColor.COLOR_LINE5;
        }

        if (argb == ShapeFactory.lineColor6) {
            return LineColor.COLOR_LINE6;
        }

        if (argb == ShapeFactory.lineColor7) {
            return LineColor.COLOR_LINE7;
        }

        return LineColor.COLOR_LINE1;
    }

    /**
     * Inverse of thicknessToWidth. A value of 2, or any unknown value, maps to THICKNESS_M.
     */
    private static LineThickness toThickness(int thick) {
        switch (thick) {
            case 1:
                return LineThickness.THICKNESS_S;
            case 3:
                return LineThickness.THICKNESS_L;
            case 4:
                return LineThickness.THICKNESS_XL;
            case 6:
                return LineThickness.THICKNESS_XXL;
            default:
                return LineThickness.THICKNESS_M;
        }
    }

    /**
     * Returns the multiplier for iUnitType divided by the stored factor. It is the reciprocal of
     * the caller's unit value for types 1 to 6, and 1 for any other type.
     */
    private static double unitScale(double inchUnitValue, int iUnitType) {
        double factor = 1.0;
        switch (iUnitType)
        {
            case 1:
                factor *= 1e9;
                factor /= inchUnitValue;
                break;
            case 2:
                factor *= 1e6;
                factor /= inchUnitValue;
                break;
            case 3:
                factor *= 1e3;
                factor /= inchUnitValue;
                break;
            case 4:
                factor *= 1e2;
                factor /= inchUnitValue;
                break;
            case 5: //m
                factor /= inchUnitValue;
                break;
            case 6: //inch
                factor *= 3.937E+01;
                factor /= inchUnitValue;
                break;
            default:
                break;
        }

        // The cast to float rounds the result, so the recovered scale can differ slightly from the
        // value that was saved.
        return (float)factor;
    }

    /**
     * Returns the multiplier for iUnitType divided by inchUnitValue. writeExif passes 1/unitValue,
     * so for types 1 to 6 the result is the multiplier times unitValue. Example: type 2 with
     * unitValue 0.25 gives 1e6 x 0.25 = 250000.
     */
    private static double unitFactor(double inchUnitValue, int iUnitType) {
        double factor = 1.0;
        switch (iUnitType)
        {
            case 1:
                factor *= 1e9;
                break;
            case 2:
                factor *= 1e6;
                break;
            case 3:
                factor *= 1e3;
                break;
            case 4:
                factor *= 1e2;
                break;
            case 5: //m
                break;
            case 6: //inch
                factor *= 3.937E+01;
                break;
            default:
                // Unknown types return 1.0 without the division, so the stored factor is 1 and
                // loading yields scale 1.0.
                return factor;
        }

        factor /= inchUnitValue;
        return factor;
    }

    /**
     * Inverse of toColor before the red and blue swap; any color outside COLOR_LINE2 to
     * COLOR_LINE7 is written as lineColor1.
     */
    private static int colorToArgb(LineColor color) {
        int lineColor;
        switch (color) {
            case COLOR_LINE2:
                lineColor = ShapeFactory.lineColor2;
                break;
            case COLOR_LINE3:
                lineColor = ShapeFactory.lineColor3;
                break;
            case COLOR_LINE4:
                lineColor = ShapeFactory.lineColor4;
                break;
            case COLOR_LINE5:
                lineColor = ShapeFactory.lineColor5;
                break;
            case COLOR_LINE6:
                lineColor = ShapeFactory.lineColor6;
                break;
            case COLOR_LINE7:
                lineColor = ShapeFactory.lineColor7;
                break;
            default:
                lineColor = ShapeFactory.lineColor1;
                break;
        }

        return lineColor;
    }

    /**
     * Stroke widths written to the header: S is 1, L 3, XL 4, XXL 6, and M or anything else 2.
     * toThickness maps them back.
     */
    private static int thicknessToWidth(LineThickness thick) {
        int lineThick;
        switch (thick) {
            case THICKNESS_S:
                lineThick = 1;
                break;
            case THICKNESS_L:
                lineThick = 3;
                break;
            case THICKNESS_XL:
                lineThick = 4;
                break;
            case THICKNESS_XXL:
                lineThick = 6;
                break;
            default:
                lineThick = 2;
                break;
        }

        return lineThick;
    }

}
