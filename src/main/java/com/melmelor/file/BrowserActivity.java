/*
 * Full-screen pager over the shared media list in FileFragment.fileList. Each touch first passes
 * through dispatchTouchEvent, which picks the visible page and lets the pager page only when that
 * page accepts a horizontal drag. Taps, scrolls and pinches are then passed to the current page.
 * The measure button enters edit mode, binding the page's graphic layer to the toolbar and the
 * property fragment. The burn toggle chooses whether applyEdits saves into the image or saves the
 * original as a copy. The shared GraphicLayer.commands is reset whenever editing ends.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.lifecycle.LiveData;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.PanelContainer;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.PropSetFragment;

import java.util.LinkedList;

public class BrowserActivity extends androidx.fragment.app.FragmentActivity implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Gets ACTION_DOWN from dispatchTouchEvent and every event from onTouchEvent.
	 */
	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	private ToolButtonView toolButtons = null;
	private ImageButton propButton;

	private PanelContainer leftBar = null, rightBar = null;

	/**
	 * Reassigned from the adapter on each ACTION_DOWN and on page selection, so gestures reach the
	 * page now shown.
	 */
	private AbstractPageView currentPage = null;
	private MediaPagerAdapter pagerAdapter;
	/**
	 * Replaced by the LiveData observer; updateButtonsForPage indexes into it by pager position.
	 */
	private LinkedList<ImageStore.ImageItem> pageItems;
	private PropSetFragment propFragment;
	/**
	 * Both flags start false, because the chained assignment sets burnMode before editMode.
	 */
	private Boolean burnMode, editMode = burnMode = false;
	private TpPageView pager;

	private ImageButton returnButton;
	private ImageButton measureButton;
	private ImageButton burnButton;
	private ImageButton confirmButton;

	/**
	 * Horizontal moves shorter than this leave lastTouch unchanged, so the distance keeps growing
	 * from the last recorded point until it passes the slop.
	 */
	private float touchSlop = 0;
	private final PointF lastTouch = new PointF();

	/**
	 * Leaving edit mode also hides the property fragment if it is showing.
	 */
	private void updateEditUi() {
		if (editMode) {
			measureButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			toolButtons.setVisibility(View.VISIBLE);
			burnButton.setVisibility(View.VISIBLE);
			currentPage.setEdit(true);
		} else {
			measureButton.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.GONE);
			toolButtons.setVisibility(View.GONE);
			burnButton.setVisibility(View.GONE);
			currentPage.setEdit(false);
			if (!propFragment.isHidden()) {
				var transaction = this.getSupportFragmentManager()
						.beginTransaction();
				transaction.hide(propFragment);
				transaction.commit();
			}
		}
	}

	/**
	 * Casts to ImagePageView, so every page reaching here must be one. The shared command list is
	 * cleared and redrawn afterwards.
	 */
	private void refreshLayers() {
		if (currentPage != null) {
			((ImagePageView) currentPage).clearLayer();
		}
		GraphicLayer.commands.reset();
		GraphicLayer.commands.refresh();
	}

	@SuppressLint("HandlerLeak")
	private void initViews() {
		returnButton = findViewById(R.id.btn_return);
		measureButton = findViewById(R.id.btn_measure);
		burnButton = findViewById(R.id.btn_burn);
		confirmButton = findViewById(R.id.btn_confirm);
		leftBar = findViewById(R.id.leftBar);
		rightBar = findViewById(R.id.rightBar);

		toolButtons = findViewById(R.id.toolButtonView);
		toolButtons.setCalibrationEnabled(false);

		toolButtons.setPanelPropHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages are ignored while propFragment.isHidden() is true. Message 0 runs the
				// fragment transaction, and any other value refreshes the panel.
				if (propFragment.isHidden()) {
					return;
				}
				if (msg.what == 0) {
					var transaction = getSupportFragmentManager().beginTransaction();
					transaction.hide(propFragment);
					transaction.commit();
				} else {
					propFragment.refreshState();
				}
			}
		});

		propButton = toolButtons.findViewById(R.id.btn_prop);

		((RelativeLayout.LayoutParams) findViewById(R.id.proppanel_container).getLayoutParams()).alignWithParent = true;
		pager = findViewById(R.id.viewpager);
	}

	/**
	 * Cancel drops the drawn layer; confirm applies it using the current burn mode.
	 */
	private final MainActivity.DialogCallback finishEditListener = new MainActivity.DialogCallback() {
		@Override
		public void onCancel() {
			refreshLayers();
		}

		@Override
		public void onConfirm() {
			applyEdits(false);
		}
	};

	/**
	 * The reset below runs as soon as showEditDialog returns, without waiting for the user's
	 * choice.
	 */
	private void finishEdit(View view) {
		editMode = false;
		updateEditUi();
		if (currentPage.hasUnsavedChanges()) {
			MainActivity.showEditDialog(
					view.getContext(),
					view.getContext().getResources().getString(R.string.str_warn),
					view.getContext().getString(R.string.str_alert_save),
					null,
					null,
					finishEditListener
			);
		}
		GraphicLayer.commands.reset();
		GraphicLayer.commands.refresh();
	}

	private void updateItems(LinkedList items) {
		pageItems = items;
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * In burn mode, the edits are saved into the image and the page is shown again. The layers are
	 * cleared, and the thumbnail is reloaded with force, so the caches get the new image.
	 * Otherwise only the original copy is saved and the command list is reset. The save argument
	 * is not read.
	 */
	private void applyEdits(boolean save) {
		var page = (ImagePageView) currentPage;
		page.commitEdits();
		if (burnMode) {
			page.saveEdited();
			page.onPageShown();
			refreshLayers();
			currentPage.loadThumbnail(true);
		} else {
			page.saveOriginalCopy();
			GraphicLayer.commands.reset();
			GraphicLayer.commands.refresh();
		}
	}

	// Measuring is only offered for image items that are not locked.
	private void updateButtonsForPage(int position) {
		ImageStore.ImageItem item = pageItems.get(position);
		// Example: a locked image, or a non-image item, hides the button with INVISIBLE.
		boolean measurable = item.getType() == ImageStore.MediaType.TYPE_IMAGE && !item.isMarked();
		measureButton.setVisibility(measurable ? View.VISIBLE : View.INVISIBLE);
	}

	private final MainActivity.DialogCallback saveExitListener = new MainActivity.DialogCallback() {
		@Override
		public void onCancel() {
			refreshLayers();
			finish();
		}

		@Override
		public void onConfirm() {
			applyEdits(true);
			finish();
		}
	};

	/**
	 * editMode becomes true whatever the selected state. The page's layer is bound to the toolbar
	 * and the property fragment before the page is made editable.
	 */
	private final View.OnClickListener measureClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.setSelected(!view.isSelected());
			editMode = true;
			updateEditUi();
			ImagePageView page = (ImagePageView) currentPage;
			toolButtons.bindLayer(page.getGraphicLayer(), null);
			propFragment.setGraphicLayer(page.getGraphicLayer());
			propFragment.refreshState();
			page.setEditable(editMode);
		}
	};
	/**
	 * The button's activated state records whether the property fragment is shown.
	 */
	private final View.OnClickListener propClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			androidx.fragment.app.FragmentTransaction transaction;
			if (view.isActivated()) {
				view.setActivated(false);
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(propFragment);
			} else {
				view.setActivated(true);
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.show(propFragment);
			}
			transaction.commit();
		}
	};

	/**
	 * The visibilities are set here directly rather than through updateEditUi, so the page edit
	 * flag and the property panel are not changed. With unsaved changes, both dialog answers close
	 * the activity.
	 */
	private final View.OnClickListener returnClick = new View.OnClickListener() {
		public void onClick(View view) {
			editMode = false;
			measureButton.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.GONE);
			toolButtons.setVisibility(View.GONE);
			burnButton.setVisibility(View.GONE);
			if (currentPage.hasUnsavedChanges()) {
				MainActivity.showEditDialog(
						view.getContext(),
						view.getContext().getResources().getString(R.string.str_warn),
						view.getContext().getString(R.string.str_alert_save),
						null,
						null,
						saveExitListener
				);
			} else {
				finish();
			}
		}
	};

	/**
	 * The icon and toast show which path applyEdits will take.
	 */
	private final View.OnClickListener burnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			burnMode = !burnMode;
			if (burnMode) {
				burnButton.setImageResource(R.drawable.measure_burn);
				Toast.makeText(BrowserActivity.this, R.string.str_measure_burn, Toast.LENGTH_SHORT).show();
			} else {
				burnButton.setImageResource(R.drawable.measure_layer);
				Toast.makeText(BrowserActivity.this, R.string.str_measure_layer, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private final View.OnClickListener confirmClick = view -> {
		finishEdit(view);
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Two or more pointers, or edit mode, only track the position, so the pager stays
				// locked for this gesture.
				if (event.getPointerCount() >= 2 || editMode) {
					lastTouch.set(event.getX(), event.getY());
					break;
				}
				// A positive value means the finger moved left. Example: slop 16 and lastTouch.x
				// 300 mean x = 290 is ignored, while x = 280 passes 20 to shouldInterceptDrag.
				float deltaX = lastTouch.x - event.getX();
				if (Math.abs(deltaX) < touchSlop)
					break;

				if (currentPage.shouldInterceptDrag(deltaX, event)) {
					// Once set, paging stays enabled until the next ACTION_DOWN turns it off.
					pager.setPaging(true);
				}
				lastTouch.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_DOWN:
				pager.setPaging(false);
				gestureDetector.onTouchEvent(event);
				lastTouch.set(event.getX(), event.getY());
				currentPage = pagerAdapter.getCurrentView();
				break;
			default:
				break;
		}

		return super.dispatchTouchEvent(event);
	}

	void bindListeners() {
		returnButton.setOnClickListener(returnClick);
		measureButton.setOnClickListener(measureClick);
		burnButton.setOnClickListener(burnClick);
		confirmButton.setOnClickListener(confirmClick);
		propButton.setOnClickListener(propClick);

		GraphicLayer.commands.reset();
		GraphicLayer.commands.refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		setContentView(R.layout.lyt_imagebrowser);

		touchSlop = ViewConfiguration.get(this)
				.getScaledTouchSlop();
		initViews();
		// Must follow initViews, because the listeners are attached to the views found there.
		bindListeners();

		LiveData mediaItems = FileFragment.fileList;
		// Holds whatever list the LiveData last had; the observer replaces it on every change.
		pageItems = (LinkedList) mediaItems.getValue();
		mediaItems.observe(this, (androidx.lifecycle.Observer<LinkedList>) list -> updateItems(list));
		int index = this.getIntent()
				.getIntExtra("index", 0);

		this.pagerAdapter = new MediaPagerAdapter(this, this.pageItems);
		pager.setAdapter(this.pagerAdapter);

		this.propFragment = new PropSetFragment();
		// Added hidden, so the property panel starts closed and the isHidden checks start true.
		var transaction = this.getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.proppanel_container, propFragment)
				.hide(propFragment);
		transaction.commit();

		pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				currentPage = pagerAdapter.getCurrentView();
				if (currentPage != null) {
					currentPage.onPageShown();
				}

				updateButtonsForPage(position);
			}
		});

		pager.setCurrentItem(index);
		// Called directly because ViewPager does not call onPageSelected when the index equals its
		// current item, for example 0.
		updateButtonsForPage(index);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				currentPage.onDoubleTap();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is negated so positive values follow the finger; distanceY is passed
				// unchanged.
				currentPage.onScroll(-distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (currentPage.canToggleBars()) {
					// Both bars follow the left bar's state, so they always toggle together.
					int show = leftBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
					leftBar.setVisibility(show);
					rightBar.setVisibility(show);
					currentPage.onPanelVisibilityChanged(leftBar.getVisibility());
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(this, this);
		refreshLayers();
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		float pivotX = detector.getFocusX();
		float pivotY = detector.getFocusY();
		// The factor is the ratio since the previous scale event, not since the gesture began.
		currentPage.onScale(scale, pivotX, pivotY);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Single-finger events never reach the scale detector.
		if (event.getPointerCount() > 1)
			scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
