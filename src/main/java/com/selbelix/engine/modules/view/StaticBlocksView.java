/*
 * Lays out the configured "Blocks" (images, texts and buttons) at absolute positions derived from
 * percent strings relative to this view's measured size. It then fills their content from value
 * maps and routes taps to module connections or "Action" messages. initialize fills blockViews in
 * configuration order, using null placeholders for blocks whose type yields no view. onMeasure
 * rebuilds every block's layout params when the measured size changes, and onLoaded redoes an
 * image's params once its drawable is known. updateBlocks and updateBlocksOfType change content
 * afterwards, while reloadBlocks and release remove the children and release those that support
 * it.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.CacheStore;
import com.selbelix.engine.asset.ImageLoadListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.EllipsizingTextView;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.widget.CrystalButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class StaticBlocksView extends AbsoluteLayout implements ImageLoadListener, Releasable, Module {

	private ModuleData moduleData;
	private int lastWidth = 0;
	private int lastHeight = 0;
	/**
	 * Child views indexed like the "Blocks" list, with null for blocks that produced no view.
	 */
	protected ArrayList blockViews;
	
	public StaticBlocksView(Context context) {
	    super(context);
	}
	
	public StaticBlocksView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public StaticBlocksView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	/**
	 * Convert percentage string into pixel value.
	 * @param value
	 * @param dimension
	 * @return integer value in pixels (if conversion fails the value will be -1)
	 */
	private static int parsePercent(String value, int dimension) {
		// Example: "25%" with dimension 400 gives round(25 / 100 * 400) = 100; "100px" or "abc%"
		// gives -1.
		int result = -1;
		try {
			if(value!=null && value.endsWith("%")) {
				float floatValue = Float.parseFloat(value.substring(0,value.length()-1)) / 100f * dimension;
				result = Math.round(floatValue);
			}
		} catch(NumberFormatException e) {}
		return result;
	}
	
	/**
	 * A WidthHeightRatio sets a 1000-wide reference box whose height is 1000 * ratio, so ratio 0.5
	 * gives 1000x500. Only its proportion matters once applyPosition scales it. Without a ratio
	 * the drawable's intrinsic size is used, or 0x0 before an image has loaded.
	 */
	private LayoutParams buildImageParams(final HashMap conf,final AssetImageView view) {
		LayoutParams params = new LayoutParams(0,0,0,0);
		//width/height setting from ratio
		Number _ratio = ValueConverter.toNumber(conf.get("WidthHeightRatio"));
		if(_ratio!=null) {
			float ratio = _ratio.floatValue();
			params.width = 1000;
			params.height = Math.round(params.width * ratio);
		} else {
			//width/height setting from image size
			Drawable drawable = view.getDrawable();
			if(drawable!=null) {
				params.width = drawable.getIntrinsicWidth();
				params.height = drawable.getIntrinsicHeight();
			}
		}
		//apply positioning
		applyPosition(conf,params);
		return params;
	}
	
	/**
	 * Null passes through unchanged. "Price" parses the text as a float and formats it through
	 * CartManager before any capitalization. Case mapping uses Locale.US, so the result does not
	 * depend on the device locale.
	 */
	private static String formatValue(String value, final HashMap conf) {
		String result = value;
		if(result==null) {
			result = null;
		} else {
			String format = (String)conf.get("Format");
			//check for price
			if(format!=null && format.equals("Price")) {
				result = CartManager.getInstance().formatPrice(ValueConverter.toFloat(result),null);
			}
			String capitalization = (String)conf.get("Capitalization");
			if(capitalization!=null) {
				if(capitalization.equals("Uppercase")) {
					result = result.toUpperCase(Locale.US);
				} else
				if(capitalization.equals("Lowercase")) {
					result = result.toLowerCase(Locale.US);
				}
			}
		}
		return result;
	}
	
	private void setBlockText(int index, String value) {
		// Bounds and null-placeholder checks avoid failing on blocks without a view; a non-null
		// entry is assumed to be a TextView.
		if(index>=0 && index < blockViews.size()) {
			View _view = (View)blockViews.get(index);
			if(_view!=null) {
				TextView view = (TextView)_view;
				view.setText(value);
			}
		}
	}
	
	/**
	 * Reads the measured size, so it gives meaningful results only after measurement; onMeasure
	 * sets the new size before calling it.
	 */
	private void applyPosition(final HashMap conf, final LayoutParams params) {
		if(params!=null) {
			int measuredW = getMeasuredWidth();
			int measuredH = getMeasuredHeight();
			String value;
			//width & height
			int width = -1;
			int height = -1;
			value = (String)conf.get("Width");
			if(value!=null) {
				// Height follows the reference aspect ratio. Example: a 1000x500 box with Width
				// "50%" of 600 gives width 300 and height round(500 * 300 / 1000) = 150.
				width = parsePercent(value,measuredW);
				if(params.height>0) {
					height = Math.round((float)(params.height*width) / params.width);
				}
			}
			value = (String)conf.get("Height");
			if(value!=null) {
				int _height = parsePercent(value,measuredH);
				int _width = -1;
				if(params.height>0) {
					_width = Math.round((float)(params.width*_height) / params.height);
				}
				// With both Width and Height set, the narrower fitting box wins. Continuing the
				// example with Height "50%" of 200, _height 100 gives _width 200, which is below
				// 300, so the box becomes 200x100. With no reference height, _width is -1 and only
				// the height is taken, so the two percentages apply independently.
				if(width==-1 || _width<width) {
					if(_width>0) {
						width = _width;
						height = _height;
					} else {
						height = _height;
					}
				}
			}
			// Size is applied only when both sides are known; otherwise the reference or intrinsic
			// size stays.
			if(width!=-1 && height!=-1) {
				params.width = width;
				params.height = height;
			}
			//left
			value = (String)conf.get("Left");
			if(value!=null) {
				params.x = parsePercent(value,measuredW);
			}
			//top
			value = (String)conf.get("Top");
			if(value!=null) {
				params.y = parsePercent(value,measuredH);
			}
			//right
			value = (String)conf.get("Right");
			if(value!=null) {
				params.x = parsePercent(value,measuredW)-params.width;
			}
			//bottom
			value = (String)conf.get("Bottom");
			if(value!=null) {
				params.y = parsePercent(value,measuredH)-params.height;
			}
			//CenterX
			value = (String)conf.get("CenterX");
			if(value!=null) {
				params.x = parsePercent(value,measuredW)-params.width/2;
			}
			//CenterY
			value = (String)conf.get("CenterY");
			if(value!=null) {
				params.y = parsePercent(value,measuredH)-params.height/2;
			}
		}
	}
	
	/**
	 * Like buildImageParams but without the drawable fallback. Without a ratio the box starts at
	 * 0x0, so both Width and Height must be given for a nonzero size.
	 */
	private LayoutParams buildParams(final HashMap conf) {
		LayoutParams params = new LayoutParams(0,0,0,0);
		//width/height setting from ratio
		Number _ratio = ValueConverter.toNumber(conf.get("WidthHeightRatio"));
		if(_ratio!=null) {
			float ratio = _ratio.floatValue();
			params.width = 1000;
			params.height = Math.round(params.width * ratio);
		}
		//apply positioning
		applyPosition(conf,params);
		return params;
	}
	
	/**
	 * Creates view based on conf.
	 * @param conf
	 * @param index
	 * @return view
	 */
	View createBlockView(final HashMap conf, int index) {
		// A missing or unknown Type returns null, and addBlocks keeps a null placeholder for it.
		AbsoluteLayout.LayoutParams params = null;
		View blockView = null;
		String type = (String)conf.get("Type");
		if(type!=null) {
			if(type.equals("Image")) {
				blockView = createImageView(conf);
			} else
			if(type.equals("Text")) {
				blockView = createTextView(conf);
			} else
			if(type.equals("Button")) {
				CrystalButton button = new CrystalButton(getContext());
				blockView = button;
				button.setText((String)conf.get("Title"));
				Number fontSize = ValueConverter.toNumber(conf.get("FontSize"));
				// Buttons default to 18sp and bold unless FontBold is explicitly false.
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize!=null ? fontSize.floatValue() : 18f));
				Boolean fontBold = ValueConverter.toBoolean(conf.get("FontBold"));
				if(fontBold==null || fontBold) {
					button.setTypeface(null, Typeface.BOLD);
				}
				button.setTextColor(getModuleData().getColor((String)conf.get("Color"), Color.BLACK));
				button.setTintColor(getModuleData().getColor((String)conf.get("BackgroundColor"), 0xff666666));
				params = buildParams(conf);
				button.setLayoutParams(params);
			}
			// Blocks with an OptionalVisibility rule start hidden until updateBlocks finds a
			// matching field value.
			if(blockView!=null && (HashMap)conf.get("OptionalVisibility")!=null) {
				blockView.setVisibility(View.GONE);
			}
		}
		return blockView;
	}
	
	final AssetImageView createImageView(final HashMap conf) {
		AssetImageView imageView = new AssetImageView(getContext());
		imageView.fadeIn = true;
		//image loading style
		String loadStyle = (String)conf.get("ImageLoadingStyle");
		if(loadStyle!=null) {
			imageView.setLoadingStyleFromString(loadStyle);
		}
		// Without ImageCachePolicy the image is not cached.
		CachePolicy cacheInfo = CachePolicy.NoCache;
		String cachePolicy = (String)conf.get("ImageCachePolicy");
		if(cachePolicy!=null) {
			cacheInfo = CacheStore.parsePolicy(cachePolicy);
		}
		//image scaling
		String scaling = (String)conf.get("ImageScaling");
		if(scaling!=null) {
			imageView.setScalingFromString(scaling);
		}
		//loading image
		Point size = new Point();
		BitmapUtils.getScreenSize(size,getContext());
		String url = (String)conf.get("ContentUrl");
		// The image is decoded for the screen size, and conf is passed as callback data so
		// onLoaded can rebuild params from the same block map.
		imageView.setImageFromUrl(url, cacheInfo, size.x, size.y, this, conf);
		//position image view
		AbsoluteLayout.LayoutParams params = buildImageParams(conf,imageView);
		imageView.setLayoutParams(params);
		return imageView;
	}
	
	@Override
	public final void release() {
		// Removes each child and releases it if it supports that, then empties the list.
		for(View _view : (ArrayList<View>)blockViews) {
			if(_view!=null) {
				removeView(_view);
				if(_view instanceof Releasable) {
					((Releasable)_view).release();
				}
			}
		}
		blockViews.clear();
	}
	
	final void onBlockClicked(View view) {
		ArrayList blocks = ValueConverter.toList(getModuleData().conf.get("Blocks"));
		if(blocks!=null) {
			// addBlocks sets a tappable view's id to its block index, which selects the block
			// config here.
			int index = view.getId();
			if(index>=0 && index<blocks.size()) {
				HashMap block = ValueConverter.toMap(blocks.get(index));
				if(block!=null) {
					onBlockAction(block, index);
				}
			}
		}
	}
	
	@Override
	public final void onLoaded(AssetImageView sender, Object data) {
		// Layout is redone now that the drawable's intrinsic size is available for sizing.
		AbsoluteLayout.LayoutParams params = buildImageParams((HashMap)data,sender);
		sender.setLayoutParams(params);
	}

	/** Incoming messages are ignored. */
	@Override
	public void dispatchMessage(String type, Object value, Module sender) {}
	
	/**
	 * Updates text of block identified by type.
	 * @param type
	 * @param value
	 */
	final void updateBlocksOfType(String type, String value) {
		ArrayList blocks = ValueConverter.toList(moduleData.conf.get("Blocks"));
		if(blocks!=null) {
			for(int i = 0; i < blocks.size(); i++) {
				HashMap block = ValueConverter.toMap(blocks.get(i));
				if(block!=null) {
					String blockType = (String)block.get("Type");
					if(type.equals(blockType)) {
						setBlockText(i,value);
					}
				}
			}
		}
	}
	
	/**
	 * Update content of all blocks.
	 */
	final void updateBlocks(final HashMap values, boolean sparse) {
		ArrayList blocks = ValueConverter.toList(getModuleData().conf.get("Blocks"));
		if(blocks!=null) {
			for(int i = 0; i < blocks.size(); i++) {
				HashMap block = ValueConverter.toMap(blocks.get(i));
				if(block!=null) {
					//check for optional visibility
					HashMap conf = null;
					String confField = null;
					String confValue = null;
					conf = ValueConverter.toMap(block.get("OptionalVisibility"));
					if(conf!=null) {
						confField = (String)conf.get("Field");
						confValue = (String)conf.get("Value");
						if(confField!=null && confValue!=null) {
							// A block without a view (null placeholder) has nothing to show or hide.
							if(i<0 || i>=blockViews.size() || blockViews.get(i)==null) {
								// This continue also skips the field update below for this block.
								continue;
							}
							View blockView = (View)blockViews.get(i);
							String fieldValue = (String)values.get(confField);
							if(fieldValue!=null || !sparse) {
								if(confValue.equals(fieldValue)) {
									blockView.setVisibility(View.VISIBLE);
								} else {
									blockView.setVisibility(View.GONE);
								}
							}
						}
					}
					//check for field update
					String field = (String)block.get("Field");
					if(field!=null) {
						String value = (String)values.get(field);
						if(value!=null || !sparse) {
							String type = (String)block.get("Type");
							if(type!=null) {
								if(type.equals("Image")) {
									CachePolicy cacheInfo = CachePolicy.NoCache;
									String cachePolicy = (String)block.get("ImageCachePolicy");
									if(cachePolicy!=null) {
										cacheInfo = CacheStore.parsePolicy(cachePolicy);
									}
									if(i>=0 && i<blockViews.size()) {
										View view = (View)blockViews.get(i);
										if(view!=null) {
											ArrayList blocks2 = ValueConverter.toList(getModuleData().conf.get("Blocks"));
											if(blocks2!=null && i>=0 && i<blocks2.size()) {
												HashMap imageConf = ValueConverter.toMap(blocks2.get(i));
												Point size = new Point();
												BitmapUtils.getScreenSize(size,getContext());
												AssetImageView imageView = (AssetImageView)view;
												// A new URL loads with this as listener, so layout
												// is set here and again in onLoaded.
												imageView.setImageFromUrl(value, cacheInfo, size.x, size.y, this, imageConf);
												//position image view
												AbsoluteLayout.LayoutParams params = buildImageParams(imageConf,imageView);
												imageView.setLayoutParams(params);
											}
										}
									}
								} else
								if(type.equals("Text")) {
									// Text blocks get Price formatting and capitalization applied
									// through formatValue.
									setBlockText(i,formatValue(value,block));
								} else
								if(type.equals("Button")) {
									String updateText = formatValue(value,block);
									if(i>=0 && i<blockViews.size()) {
										View _view = (View)blockViews.get(i);
										if(_view!=null) {
											Button view = (Button)_view;
											view.setText(updateText);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean canNavigate(boolean forward, String section, Module from) {
		// Navigation is allowed in every direction and section.
		return true;
	}

	@Override
	public void initialize() {
		// Relies on setModuleData having been called before initialize.
		setBackgroundDrawable(getModuleData().getDrawable("Background",Color.WHITE));
		//create block views
		blockViews = new ArrayList();
		addBlocks();
	}
	
	final TextView createTextView(final HashMap conf) {
		TextView view = null;
		Boolean multiLine = ValueConverter.toBoolean(conf.get("MultiLine"));
		// MultiLine chooses EllipsizingTextView; otherwise the text is one line ellipsized at the
		// end.
		if(multiLine!=null && multiLine) {
			view = new EllipsizingTextView(getContext());
		} else {
			view = new TextView(getContext());
		}
		//paint flags
		Boolean strikeThrough = ValueConverter.toBoolean(conf.get("Strikethrough"));
		if(strikeThrough!=null && strikeThrough) {
			view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		view.setText((String)conf.get("Title"));
		view.setTextColor(getModuleData().getColor((String)conf.get("Color"), 0xff666666));
		Number fontSize = ValueConverter.toNumber(conf.get("FontSize"));
		// Defaults are 22sp, bold unless FontBold is false, and color 0xff666666.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize!=null ? fontSize.floatValue() : 22f));
		Boolean fontBold = ValueConverter.toBoolean(conf.get("FontBold"));
		if(fontBold==null || fontBold) {
			view.setTypeface(null, Typeface.BOLD);
		}
		if(multiLine!=null && multiLine) {
			view.setSingleLine(false);
		} else {
			view.setSingleLine(true);
			view.setMaxLines(1);
			view.setEllipsize(TextUtils.TruncateAt.END);
		}
		// Centered by default; TextAlign "Left" or "Right" keeps vertical centering.
		view.setGravity(Gravity.CENTER);
		String textAlign = (String)conf.get("TextAlign");
		if(textAlign!=null && textAlign.equals("Left")) {
			view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		if(textAlign!=null && textAlign.equals("Right")) {
			view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		if(textAlign!=null && textAlign.equals("Center")) {
			view.setGravity(Gravity.CENTER);
		}
		String background = (String)conf.get("BackgroundColor");
		if(background!=null) {
			view.setBackgroundDrawable(getModuleData().getDrawable(background, Color.WHITE));
		}
		LayoutParams params = buildParams(conf);
		view.setLayoutParams(params);
		return view;
	}
	
	final void addBlocks() {
		//create a view for each configured block
		ArrayList blocks = ValueConverter.toList(getModuleData().conf.get("Blocks"));
		if(blocks!=null) {
			for(int i = 0; i < blocks.size(); i++) {
				HashMap conf = ValueConverter.toMap(blocks.get(i));
				if(conf!=null) {
					View blockView = createBlockView(conf, i);
					if(blockView==null) {
						//maintain array layout
						blockViews.add(null);
					} else {
						//make block tappable if it has a target
						Integer targetId = ValueConverter.toInteger(conf.get("Module"));
						HashMap action = ValueConverter.toMap(conf.get("Action"));
						Boolean handleTaps = ValueConverter.toBoolean(conf.get("HandleTaps"));
						// A block becomes tappable if it has a Module, an Action, or HandleTaps
						// set to true; its id becomes the block index.
						if(targetId!=null || action!=null || (handleTaps!=null && handleTaps)) {
							blockView.setId(i);
							blockView.setOnClickListener(new android.view.View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									onBlockClicked(v);
								}
							});
						}
						addView(blockView);
						blockViews.add(blockView);
					}
				}
			}
		}
	}

	/**
	 * Dispatch action string or connect module.
	 * @param conf to look for action
	 * @param i index of accessed item
	 */
	void onBlockAction(final HashMap conf, int i) {
		Integer targetId = ValueConverter.toInteger(conf.get("Module"));
		HashMap action = ValueConverter.toMap(conf.get("Action"));
		String caption = (String)conf.get("Title");
		//connecting module to module
		if(targetId!=null) {
			ModuleManager.getInstance().connectModule(targetId, this, caption);
		}
		//compute dispatch action
		if(action!=null) {
			String actionString = (String)action.get("Type");
			Integer actionTarget = ValueConverter.toInteger(action.get("Module"));
			if(actionString!=null) {
				//resolve target module for action dispatch
				Module target = null;
				if(actionTarget!=null) {
					target = ModuleManager.getInstance().resolveTarget(actionTarget, this);
				} else
				if(getModuleData().parentRef!=null) {
					target = getModuleData().parentRef.get();
				}
				ModuleManager.getInstance().deliverMessage("Action", actionString, this, target);
			}
		}
	}
	
	/**
	 * Release existing subviews and rebuild view content.
	 */
	final void reloadBlocks() {
		for(View _view : (ArrayList<View>)blockViews) {
			if(_view!=null) {
				removeView(_view);
				if(_view instanceof Releasable) {
					((Releasable)_view).release();
				}
			}
		}
		blockViews.clear();
		addBlocks();
	}
	
	@Override
	public ModuleData getModuleData() {
		return moduleData;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    //checking for embedded ratio
	    if(getModuleData().embedded) {
	    	Number _ratio = ValueConverter.toNumber(getModuleData().conf.get("WidthHeightRatio"));
	    	if(_ratio!=null) {
	    		float ratio = _ratio.floatValue();
	    		heightSize = Math.round(ratio * widthSize);
	    	}
	    }
	    int width = resolveSize(widthSize, widthMeasureSpec);
	    int height = resolveSize(heightSize, heightMeasureSpec);
	    // Set before recomputing params because applyPosition reads getMeasuredWidth/Height.
	    setMeasuredDimension(width, height);
	    boolean sizeChanged = false;
	    if (width != lastWidth) {
	        sizeChanged = true;
	    }
	    if (height != lastHeight) {
	        sizeChanged = true;
	    }
	    lastWidth = width;
	    lastHeight = height;
	    // Params are rebuilt only on a size change, since every percent position depends on the
	    // measured size.
	    if (sizeChanged) {
	    	//set new layout params
			ArrayList blocks = ValueConverter.toList(getModuleData().conf.get("Blocks"));
			if(blocks!=null) {
				for(int i = 0; i < blocks.size(); i++) {
					HashMap conf = ValueConverter.toMap(blocks.get(i));
					if(conf!=null) {
						if(i>=0 && i<blockViews.size()) {
							View _view = (View)blockViews.get(i);
							if(_view!=null) {
								String type = (String)conf.get("Type");
								LayoutParams params = null;
								if(type!=null) {
									if(type.equals("Image")) {
										params = buildImageParams(conf,(AssetImageView)_view);
									} else {
										params = buildParams(conf);
									}
									if(params!=null) {
										_view.setLayoutParams(params);
									}
								}
							}
						}
					}
				}
			}
	    }
	    // Children are measured after their params are updated, so they use the new sizes.
	    measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setModuleData(ModuleData data) {
		moduleData = data;
	}
}
