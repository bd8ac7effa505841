/*
 * Small frame holding one slider that sets an opacity level from 1 to 15 and passes it as a
 * strength to a brush and to an alternate noise effect.
 */
package zaldatra;

import java.awt.GridLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import jalvelia.colorpicker.MiniFrame;
import jalvelia.colorpicker.ScrollBar;
import jalvelia.colorpicker.TextLabel;

public class OpacityPanel extends MiniFrame implements AdjustmentListener
{
	private ScrollBar slider;
	private BlendBrush brushTarget;
	private BlendBrush altTarget;
	private int opacity = 0;
	
	public OpacityPanel(BlendBrush target, NoiseEffect alt)
	{
		super(false);
		this.brushTarget = target;
		this.altTarget = alt;
		// The initial 4 matches the slider's starting value, but neither target gets a strength
		// until setOpacity runs.
		opacity = 4;
		setLayout(new GridLayout(0,1));
		add(new TextLabel("AirBrush Opacity"));
		slider = new ScrollBar(ScrollBar.HORIZONTAL,4,1,1,15);
		slider.addAdjustmentListener(this);
		add(slider);
	}

	public void adjustmentValueChanged(final AdjustmentEvent e)
	{
		setOpacity(e.getValue());
	}

	protected void onClose()
	{
		setVisible(false);
	}
	
	public int getOpacity(){ return opacity; }
	
	public void setOpacity(int d)
	{
		// Out-of-range values are clamped before use. Strength is 5*opacity/100, so level 4 gives
		// 0.2 and level 15 gives 0.75.
		if( d > 15 ) d = 15; else if( d < 1) d = 1;
		this.opacity = d;
		// Writing the value back keeps the slider in step when this is called directly rather than
		// from the slider.
		slider.setValue(opacity);
		if( brushTarget != null ) brushTarget.setStrength(5.0*opacity/100.0);
		if( altTarget != null ) altTarget.setStrength(5.0*opacity/100.0);
	}
}
