package app.capture;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import app.capture.DetectorRegistry.Detector;
import app.capture.FlutterTreeRecorder.ButtonNode;
import app.capture.FrustrationDetector.DetectorSettings;
import app.function.ViewPredicate;
import app.tracking.types.GestureType;
import app.core.TextBuilder;
import app.tracking.events.EventContext;
import app.tracking.events.SequenceEvent;
import app.tracking.events.SequenceEvent.FrustrationType;
import app.tracking.events.TrackedEvent;
import app.tracking.events.TrackedEvent.EventType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.views.ViewUtils;

/**
 * Implements the frustration detectors.
 *
 */
public class FrustrationDetectorFactory {

	/**
	 * The event source provider
	 */
	public final EventSourceProvider provider;

	/**
	 * Frustration detectors mapped to event type
	 */
	public final Map<TrackedEvent.EventType, Collection<Detector>> detectorsByCategory;

	/**
	 * The DetectorRegistry logger
	 */
	public static final Logger logger = LoggerFactory.getLogger(DetectorRegistry.class);

	/**
	 * Creates a new instance of FrustrationDetectorFactory.
	 *
	 * @param settings map struggle type and settings
	 * @param provider the event source provider
	 */
	public FrustrationDetectorFactory(Map<SequenceEvent.FrustrationType, DetectorSettings> settings,
									  EventSourceProvider provider) {
		Map<SequenceEvent.FrustrationType, EventType> typeToCategory = DetectorRegistry.getTriggerMethods();
		this.detectorsByCategory = new HashMap<EventType, Collection<Detector>>();
		this.provider = provider;
		for (SequenceEvent.FrustrationType type : SequenceEvent.FrustrationType.values()) {
			// The settings map must hold an entry for every FrustrationType value, enabled or not,
			// since each one is read here before the enabled check.
			if (settings.get(type).isEnabled()) {
				EventType category = typeToCategory.get(type);
				if (!detectorsByCategory.containsKey(category)) {
					// LinkedHashSet keeps detectors of one category in the enum declaration order
					// of their types.
					detectorsByCategory.put(category, new LinkedHashSet<Detector>());
				}
				Detector detector = createDetector(settings, type);
				detectorsByCategory.get(typeToCategory.get(type)).add(detector);
			}
		}
	}

	/**
	 * Gets the logger of this factory.
	 *
	 * @return the logger
	 */
	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Gets registered frustration detectors by event type.
	 *
	 * @param type event type
	 * @return frustration detectors
	 */
	public Collection<Detector> getDetectors(EventType type) {
		// Returns null, not an empty collection, when no enabled type maps to this event type, so
		// callers must check for null.
		return this.detectorsByCategory.containsKey(type) ? this.detectorsByCategory.get(type) : null;
	}

	/**
	 * Creates the Rage Click Detector.
	 */
	public final Detector createRageClickDetector(final Map<SequenceEvent.FrustrationType, DetectorSettings> settings) {
		return new EventWindowDetector(this.provider.getEventSource(EventType.Touch),
				settings.get(SequenceEvent.FrustrationType.RAGE_CLICK).getEventThreshold(),
				settings.get(SequenceEvent.FrustrationType.RAGE_CLICK).getTimeWindow()) {

			@Override
			public boolean accept(EventContext event) {
				// Only taps and long presses on a non-null view that is not a WebView enter the
				// window. Anything else is rejected without touching the pending events.
				if (isValidView(event.getView()) && isTapOrLongPress(event
						.getGestureType())) {
					return super.accept(event);
				}
				return false;
			}

			@Override
			public void removeInvalidEvents() {
				// After the base pruning, events whose view is gone or not VISIBLE (INVISIBLE or
				// GONE) are dropped, so hidden views never count toward the threshold.
				super.removeInvalidEvents();
				Deque<PendingEvent> events = getEvents();
				if (!events.isEmpty()) {
					for (Iterator<PendingEvent> i = events.iterator(); i.hasNext(); ) {
						EventWindowDetector.PendingEvent event = i.next();
						if (event.getView() == null || event.getView().getVisibility() != View.VISIBLE) {
							getLogger().log('d', "removeInvalidEvents - view not visible ");
							i.remove();
						}
					}
				}
			}

			@Override
			public boolean checkAccepted() {
				// Needs at least one pending event, because getLast throws NoSuchElementException
				// on an empty deque.
				Deque<PendingEvent> events = getEvents();
				// Bounds the view that is triggering the upcoming detection
				Rect focus = events
						.getLast()
						.getBounds();
				// Expands the focus view according the tolerance
				double extendTolerance = settings.get(SequenceEvent.FrustrationType.RAGE_CLICK).getTolerance() * 0.01;
				// Negative insets grow the rectangle. For example, a tolerance of 10 gives 0.1,
				// and a 200x100 focus grows by 20 and 10 on each side to 240x120. The int cast
				// truncates, so small views may not grow at all.
				focus.inset(
									-1 * (int)(focus.width() * extendTolerance),
									-1 * (int)(focus.height() * extendTolerance));
				// Every pending event, the last included, must lie fully inside the expanded
				// focus. A single event outside it rejects the whole window.
				for (PendingEvent e : events) {
					if (!focus.contains(e.getBounds())) {
						return false;
					}
				}
				return true;
			}

			private boolean isValidView(View view){
				return view != null && !(view instanceof WebView);
			}

			@Override
			public void onDetected(EventContext event) {
				event.setSequenceEvent(
					new SequenceEvent(SequenceEvent.FrustrationType.RAGE_CLICK, true, getEventThreshold()));
			}

			private boolean isTapOrLongPress(GestureType type) {
				return GestureType.Tap == type || GestureType.LongPress == type;
			}

			@Override
			public String toString() {
				return TextBuilder.start("rageClick").append(super.toString()).toString();
			}
		};
	}

	/**
	 * Creates a detector by given type.
	 *
	 * @param type the detector type
	 * @return the detector object
	 */
	public final Detector createDetector(Map<SequenceEvent.FrustrationType, DetectorSettings> settings,
								SequenceEvent.FrustrationType type) {
		Detector detector = null;
		switch (type) {
			case DEAD_CLICK:
				detector = createDeadClickDetector();
				break;
			case RAGE_CLICK:
				detector = createRageClickDetector(settings);
				break;
			case ZOOM:
				detector = createZoomDetector(settings);
				break;
			case TOO_MANY_TILTS:
				detector = createTooManyTiltsDetector(settings);
				break;
			default:
				// An uncovered type only logs an error and returns null.
				this.getLogger().log('e', "StruggleType not cover %s", type.name());
				break;
		}
		return detector;
	}

	/**
	 * Creates deadClick detector.
	 *
	 * @return the detector
	 */
	public final Detector createDeadClickDetector() {
		return new Detector() {
			@Override
			@SuppressLint("NewApi")
			public boolean accept(EventContext event) {
				// The null check must stay ahead of the view calls. A dead click needs a view
				// expected to be clickable, no listener on it, and none on up to five ancestors.
				boolean result = isTapOrLongPress(event.getGestureType()) &&
									 event.getView() != null &&
									 shouldHaveClickListener(event.getView()) &&
									 !event.getView().hasOnClickListeners() &&
									 !hasClickListenerNearby(event.getView());
				getLogger().log('d', "DeadClick accept %s", result);
				return result;
			}

			/**
			 * Checks if the view can be expected to have an on click listener.
			 * @param view the view
			 * @return true if yes, otherwise false
			 */
			private boolean shouldHaveClickListener(View view) {
				// && binds tighter than ||, so the null check guards only the Button branch. A
				// null view still yields false, because instanceof is false for null.
				// CompoundButton subclasses do not count as buttons.
				boolean result = view != null && (view instanceof Button &&
																		  !(view instanceof CompoundButton)) ||
									 view instanceof RadioGroup ||
									 view instanceof ImageButton
									 || view instanceof ButtonNode; //icon/image buttons
				getLogger().log('d', "shouldHaveClickListener %s", result);
				return result;
			}

			/**
			 * Checks if there is any click listener nearby
			 * (go up to 5 parent levels looking for a click listener).
			 *
			 * @param view the view
			 * @return true if yes, otherwise false
			 */
			@SuppressLint("NewApi")
			private boolean hasClickListenerNearby(View view) {
					// Checks at most five ancestors and stops early once no parent is returned.
					// The view itself is not checked here.
					for (int i = 0; i < 5; i++) {
						view = ViewUtils.getParentView(view);
						if (view == null) {
							break;
						}
						if (view.hasOnClickListeners()) {
							return true;
						}
					}
				return false;
			}

			@Override
			public void onDetected(EventContext event) {
				getLogger().log('d', "DeadClick action %s", FrustrationType.DEAD_CLICK);
				// The two window-based detectors pass their threshold as the sequence count instead.
				event.setSequenceEvent(new SequenceEvent(SequenceEvent.FrustrationType.DEAD_CLICK, true, null));
			}

			private boolean isTapOrLongPress(GestureType type) {
				return GestureType.Tap == type || GestureType.LongPress == type;
			}

			@Override
			public String toString() {
				return "deadClick";
			}
		};
	}

	/**
	 * Creates the too-many-tilts detector.
	 *
	 * @param settings map struggle type and settings
	 * @return the detector
	 */
	public final Detector createTooManyTiltsDetector(final Map<SequenceEvent.FrustrationType, DetectorSettings> settings) {
		return new EventWindowDetector(this.provider.getEventSource(EventType.Tilt),
				settings.get(SequenceEvent.FrustrationType.TOO_MANY_TILTS).getEventThreshold(),
				settings.get(SequenceEvent.FrustrationType.TOO_MANY_TILTS).getTimeWindow()) {

			// Tilts have no spatial condition. Reaching the event threshold within the time window
			// is enough.
			@Override
			public boolean checkAccepted() {
				return true;
			}

			@Override
			public void onDetected(EventContext event) {
				getLogger().log('d', "Tilt action %s", FrustrationType.TOO_MANY_TILTS);
				event.setSequenceEvent(
					new SequenceEvent(SequenceEvent.FrustrationType.TOO_MANY_TILTS, true, getEventThreshold()));
			}

			@Override
			public String toString() {
				return TextBuilder.start("tooManyTilts").append(FrustrationDetectorFactory.class.getSimpleName()).toString();
			}
		};
	}

	/**
	 * Creates zoom detector.
	 *
	 * @param settings map struggle type and settings
	 * @return the detector
	 */
	public final Detector createZoomDetector(Map<SequenceEvent.FrustrationType, DetectorSettings> settings) {
		return new Detector() {

			@Override
			public boolean accept(EventContext event) {
				// A zoom counts as frustration only when the gesture lands on something that is
				// not a zoom target.
				boolean result = isZoomGesture(event.getGestureType()) &&
									     !isZoomTarget(event.getView());
				getLogger().log('d', "zoom accept %s", result);
				return result;
			}

			/**
			 * Checks if the view is zoomable
			 * (web view, matrix image view, or a scale gesture listener within 3 levels).
			 * @param view the view
			 * @return true if yes, otherwise false
			 */
			private boolean isZoomTarget(View view) {
				// A WebView, an ImageView with MATRIX scale type, or a view found by
				// findMatchingView at depth 3 that implements OnScaleGestureListener counts as
				// zoomable.
				if (view instanceof WebView) {
					//webview supports zooming
					return true;
				} else if (view instanceof ImageView && ((ImageView) view)
						.getScaleType() == ImageView.ScaleType.MATRIX) {
					//it is image with matrix zooming
					return true;
				} else if (ViewUtils
							.findMatchingView(view, 3,
								   new ViewPredicate<View>() {

								@Override
								public boolean test(View view) {
									return view instanceof ScaleGestureDetector.OnScaleGestureListener;
								}
							})	 != null) {
					return true;
				}

				return false;
			}

			/**
			 * Checks the gesture is a zoom in or zoom out.
			 *
			 * @param type gesture type
			 * @return true if yes, otherwise return false
			 */
			private boolean isZoomGesture(GestureType type) {
				return GestureType.ZoomIn == type || GestureType.ZoomOut == type;
			}

			@Override
			public void onDetected(EventContext event) {
				getLogger().log('d', "ZOOM action %s", FrustrationType.ZOOM);
				event.setSequenceEvent(new SequenceEvent(SequenceEvent.FrustrationType.ZOOM, true, null));
			}

			@Override
			public String toString() {
				return "zoom";
			}
		};
	}
}
