/*
 * A toolbar that inflates its button layout and sends drawing-tool clicks to a GraphicLayer as
 * add-graphic requests, with undo, redo, delete and long-press clear-all also going to that layer.
 * bindLayer must be called before any button is pressed, because every handler calls methods on
 * layer. The layer reports back in two ways: a Handler whose messages rerun updateToolbar, and a
 * command listener that refreshes the undo/redo buttons. Undo/redo state is read from the static
 * command history on GraphicLayer. Changes to editing state are also sent as messages 1 or 0 to an
 * optional prop-panel Handler.
 */
package com.melmelor.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.graphic.command.CommandHistory;
import com.melmelor.toupview.GraphicType;

public class ToolButtonView extends RelativeLayout {

    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton deleteButton;
    private ImageButton dotButton;
    private ImageButton lineButton;
    private ImageButton doubleLineButton;
    private ImageButton arrowLineButton;
    private ImageButton cornerButton;
    private ImageButton rectangleButton;
    private ImageButton polygonButton;
    private ImageButton circleButton;
    private ImageButton textButton;
    private ImageButton calibrationButton;
    private ImageButton propButton;
    private ImageButton scaleBarButton;

    /**
     * Null until bindLayer sets it; the click handlers use it without a check.
     */
    private GraphicLayer layer = null;
    /**
     * Optional; when set, it receives what = 1 when editing is enabled and what = 0 when it is
     * disabled.
     */
    private Handler panelPropHandler;

    public ToolButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    /**
     * calibrationButton and propButton get no listener here.
     */
    private void bindClickListeners() {
        dotButton.setOnClickListener(toolClickListener);
        polygonButton.setOnClickListener(toolClickListener);
        cornerButton.setOnClickListener(toolClickListener);
        scaleBarButton.setOnClickListener(toolClickListener);

        lineButton.setOnClickListener(toolClickListener);
        doubleLineButton.setOnClickListener(toolClickListener);
        arrowLineButton.setOnClickListener(toolClickListener);
        rectangleButton.setOnClickListener(toolClickListener);
        circleButton.setOnClickListener(toolClickListener);
        textButton.setOnClickListener(toolClickListener);

        undoButton.setOnClickListener(undoClickListener);
        redoButton.setOnClickListener(redoClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setOnLongClickListener(deleteLongClickListener);
    }

    /**
     * Compares the clicked view by identity with each stored tool button and adds the matching
     * GraphicType; a view that matches no button does nothing.
     */
    private final View.OnClickListener toolClickListener = view -> {
        if(view == dotButton){
            layer.addGraphic(GraphicType.TYPE_DOT);
        }else if(view == lineButton) {
            layer.addGraphic(GraphicType.TYPE_LINE);
        }else if(view == doubleLineButton) {
            layer.addGraphic(GraphicType.TYPE_DOUBLELINE);
        }else if(view == arrowLineButton) {
            layer.addGraphic(GraphicType.TYPE_ARROWLINE);
        }else if(view == cornerButton) {
            layer.addGraphic(GraphicType.TYPE_CORNER);
        }else if(view == rectangleButton) {
            layer.addGraphic(GraphicType.TYPE_RECTANGLE);
        }else if(view == polygonButton) {
            layer.addGraphic(GraphicType.TYPE_POLYGON);
        }else if(view == circleButton) {
            layer.addGraphic(GraphicType.TYPE_CIRCLE);
        }else if(view == textButton) {
            layer.addGraphic(GraphicType.TYPE_TEXT);
        }else if(view == scaleBarButton){
            layer.addGraphic(GraphicType.TYPE_SCALEBAR);
        }

    };

    /**
     * Inflating with attachToRoot set adds the layout as children of this view, so findViewById
     * can find the buttons. The listener fields are initialized before the constructor body runs,
     * so they already exist when bindClickListeners runs.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_button_view, this, true);
        dotButton = findViewById(R.id.btn_dot);
        lineButton = findViewById(R.id.btn_line);
        doubleLineButton = findViewById(R.id.btn_doubleline);
        arrowLineButton = findViewById(R.id.btn_arrowline);
        cornerButton = findViewById(R.id.btn_corner);
        rectangleButton = findViewById(R.id.btn_rectangle);
        polygonButton = findViewById(R.id.btn_polygon);
        circleButton = findViewById(R.id.btn_circle);
        textButton = findViewById(R.id.btn_text);
        scaleBarButton = findViewById(R.id.btn_scalebar);
        calibrationButton   = findViewById(R.id.btn_calibration);
        propButton = findViewById(R.id.btn_prop);
        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        deleteButton = findViewById(R.id.btn_delete);
        bindClickListeners();
    }

    /**
     * These lambdas only forward to the handler methods below.
     */
    private final View.OnClickListener deleteClickListener = view -> onDeleteClick(view);
    private final View.OnLongClickListener deleteLongClickListener = view -> onDeleteLongClick(view);
    private final View.OnClickListener undoClickListener = view -> onUndoClick(view);
    private final View.OnClickListener redoClickListener = view -> onRedoClick(view);

    private void refreshUndoRedo(boolean canUndo, boolean canRedo) {
        setUndoRedoEnabled(canUndo, canRedo);
    }

    private void onDeleteClick(View view) {
        layer.deleteSelected();
    }

    /**
     * Asks for confirmation through the activity's dialog, and only onConfirm clears the layer.
     * Returning true consumes the long press, so a plain click does not fire after it.
     */
    private boolean onDeleteLongClick(View view) {
        MainActivity.DialogCallback cb = new MainActivity.DialogCallback() {
            @Override
            public void onConfirm() {
                layer.clearAll();
            }

            @Override
            public void onCancel() {

            }
        };
        String title = getResources().getString(R.string.str_warn);
        String msg = view.getResources().getString(R.string.str_alert_delete);
        MainActivity.showEditDialog(view.getContext(), title, msg, null, null, cb);
        return true;
    }

    private void onUndoClick(View view) {
        layer.undo();
    }

    private void onRedoClick(View view) {
        layer.redo();
    }

    /**
     * Runs whenever the layer's Handler gets a message. A focus-graphic type hides the edit
     * buttons and stops here. Any other type shows the buttons again if they were hidden. Editing
     * is enabled only when some graphic type is set, and undo/redo follow the shared command
     * history.
     */
    public void updateToolbar() {
        GraphicType type = layer.getGraphicType();
        if (type == GraphicType.TYPE_FOUCSGRAPHIC) {
            hideEditButtons();
            return;
        }

        // propButton's GONE state stands for all four edit buttons, because hideEditButtons hides
        // them together.
        if (propButton.getVisibility() == View.GONE) {
            propButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(VISIBLE);
            undoButton.setVisibility(VISIBLE);
            redoButton.setVisibility(VISIBLE);
        }
        setEditingEnabled(type != GraphicType.TYPE_NONE);
        setUndoRedoEnabled(GraphicLayer.commands.canUndo(), GraphicLayer.commands.canRedo());
    }

    public void setCalibrationEnabled(boolean enabled){
        if(calibrationButton != null) {
            calibrationButton.setEnabled(enabled);
        }
        // Uses INVISIBLE rather than GONE, so the button keeps its place in the layout.
        calibrationButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    /**
     * Turning editing off also clears the prop button's activated state, so it does not stay
     * activated while disabled.
     */
    public void setEditingEnabled(boolean enabled){
        if (panelPropHandler != null) {
            panelPropHandler.sendEmptyMessage(enabled ? 1 : 0);
        }
        if(!enabled){
            propButton.setActivated(false);
        }
        propButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    public void setUndoRedoEnabled(boolean canUndo, boolean canRedo) {
        undoButton.setEnabled(canUndo);
        redoButton.setEnabled(canRedo);
    }

    /**
     * Installs a Handler on the calling thread's Looper, and each of its messages reruns
     * updateToolbar. It then seeds undo/redo from the shared history, or disables both when there
     * is none. Last, it gives the layer either the caller's command listener or a default one.
     * With a caller's listener, these undo/redo buttons change only through updateToolbar.
     */
    @SuppressLint("HandlerLeak")
    public void bindLayer(GraphicLayer graphicLayer, CommandHistory.Listener commandCallBack) {
        layer = graphicLayer;
        layer.setToolbarHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateToolbar();
            }
        });

        if (null != GraphicLayer.commands) {
            undoButton.setEnabled(GraphicLayer.commands.canUndo());
            redoButton.setEnabled(GraphicLayer.commands.canRedo());
        }else {
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
        }

        CommandHistory.Listener callback;
        if (commandCallBack != null) {
            callback = commandCallBack;
        } else {
            // The default listener only mirrors the history's undo/redo flags onto the buttons.
            callback = (canUndo, canRedo) -> refreshUndoRedo(canUndo, canRedo);
        }
        layer.setOnCommandCallBack(callback);
    }

    /**
     * The next updateToolbar call with a type other than the focus graphic shows these four
     * buttons again.
     */
    public void hideEditButtons() {
        propButton.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        undoButton.setVisibility(GONE);
        redoButton.setVisibility(GONE);
    }

    public void setPanelPropHandler(Handler panelPropHandler) {
        this.panelPropHandler = panelPropHandler;
    }
}
