package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.Calendar;

/**
 * Draws a circular time picker inside the largest top-left square of the view. It has an outer
 * ring of twelve minute sectors, an inner ring of twelve hour sectors that also carries pm or
 * 12–23 labels, and a white centre disk with the formatted time. Time is held as the sector
 * indexes hourPos and minutePos, the isPm flag and the minute remainder. setTime converts into
 * these fields, getHour, getMinute and formatTime convert back, and onDraw highlights the selected
 * sectors. Touches go to TimeSelectorTouchListener.
 */
public class TimeSelector extends View {

	private boolean is24Hour;
	
	OnTimeChangedListener timeChangedListener;
	
	private int angleOffsets[] = {0, 300, 330, 0, 30, 60, 0, 300, 330, 0, 30, 60}; // rotation of the minute labels
	
	// announces the new time to accessibility services and the listener
	static void notifyTimeChanged(TimeSelector selector) {
		selector.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		if (selector.timeChangedListener != null) {
			selector.timeChangedListener.updateTitle();
		}
	}
	
	public TimeSelector(Context context) {
	    this(context, null);
	}

	public TimeSelector(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public TimeSelector(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		setOnTouchListener(new TimeSelectorTouchListener(this));
		
	}
	/**
	 * The value -1 matches no sector index, so nothing is highlighted until setTime runs.
	 */
	int hourPos = -1;
	int minutePos = -1;
	boolean isPm = false;
	int minuteRemainder = 0;
	
	public final void setTime(int hour, int minute, boolean is24Hour) {
		// Sector 0 sits at 3 o'clock and indexes run clockwise in 30-degree steps. Adding 9
		// therefore puts hour 0 or 12 at index 9, the top, and hour 15 gives index 0 with isPm
		// set.
		hourPos = (hour + 9) % 12;
		
		isPm = (hour > 11); // suppose it's pm on hour = 12
		
		// Each minute sector spans five minutes: minute 37 gives index (7 + 9) % 12 = 4 with
		// remainder 2.
		minutePos = ((minute / 5 + 9) % 12);
		minuteRemainder = (minute % 5);
		this.is24Hour = is24Hour;
	}
	
	public final void setTime(Calendar calendar, boolean is24Hour) {
		hourPos = (calendar.get(Calendar.HOUR_OF_DAY) + 9) % 12;
		
		isPm = (calendar.get(Calendar.HOUR_OF_DAY) > 11); // suppose it's pm on hour = 12
		
		minutePos = ((calendar.get(Calendar.MINUTE) / 5 + 9) % 12);
		minuteRemainder = (calendar.get(Calendar.MINUTE) % 5);
		this.is24Hour = is24Hour;
	}
	
	public final int getHour(){
		// This reverses setTime: index 0 with isPm gives 3 + 12 = 15, and index 9 with isPm gives
		// 0 + 12 = 12.
		int hour = (hourPos + 3) % 12;
		
		hour += isPm ? 12 : 0;
		
		return hour;
		
		
	}
	
	public final int getMinute(){
		// Index 4 with remainder 2 gives 7 * 5 % 60 + 2 = 37; index 9 wraps to 0.
		return (3 + minutePos) * 5 % 60 + minuteRemainder;
	}
	
	public final boolean is24Hour(){
		return is24Hour;
	}
	
	public final String formatTime(){
		int hour = getHour();
		String time = "";
		// In 12-hour form hours 0 and 12 both show as 12, so 0:05 becomes "12:05 am" and 15:07
		// becomes "3:07 pm"; minutes always have two digits.
		if(is24Hour)
			time = hour + ":" + String.format("%02d", getMinute());
		else
			time = (hour == 0 || hour == 12 ? 12 : hour % 12) + ":" + String.format("%02d", getMinute()) + (hour > 11 ? " pm" : " am");
		return time;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	    
	    int w = getWidth();
	    int h = getHeight();
	    
	    int edge = Math.min(w, h);
	    
	    float desity = getResources().getDisplayMetrics().density;
	    
	    int hh = (int) (15 * desity);	// label text size
	    
	    int bw = (int) (80 * desity);	// label bitmap width
	    int bh = bw;	// label bitmap height
	    
	    
	    for(int i = 0; i < 12; i++){
	    	
	    	// Each sector is a 30-degree arc centred on i * 30 degrees, so it starts 15 degrees
	    	// before that angle.
	    	ShapeDrawable shape = new ShapeDrawable(new ArcShape(i * 30 - 15, 30));
	    	
	    	shape.getPaint().setStrokeWidth(3);
	    	
	    	if(minutePos == i)
	    		shape.getPaint().setColor(0x907f7f7f);
	    	else
	    		shape.getPaint().setColor(0xa0b0efff);
	    	
	    	shape.getPaint().setStyle(Style.FILL);
	    	
	    	shape.setIntrinsicWidth(edge);
	    	shape.setIntrinsicHeight(edge);
	    	
	    	shape.setBounds(0, 0, edge, edge);
	    	shape.draw(canvas);
	    	
	    	shape.getPaint().setColor(Color.WHITE);
	    	shape.getPaint().setStyle(Style.STROKE);
	    	
	    	shape.draw(canvas);
	    	
	    	if(hourPos == i)
	    		shape.getPaint().setColor(0xffafafaf);
	    	else
	    		shape.getPaint().setColor(0xffb0e7ff);
	    	
	    	shape.getPaint().setStyle(Style.FILL);
	    	
	    	shape.setIntrinsicWidth((int)(edge*0.6666f));
	    	shape.setIntrinsicHeight((int)(edge*0.6666f));
	    	
	    	
	    	// The hour pie is two-thirds of the edge and centred, so it covers the middle of the
	    	// minute pie and leaves only an outer ring of minute sectors.
	    	shape.setBounds((int)(0.16665 * edge), (int)(0.16665 * edge), (int)(0.83335 * edge), (int)(0.83335 * edge));
	    	shape.draw(canvas);
	    	
	    	shape.getPaint().setColor(Color.WHITE);
	    	shape.getPaint().setStyle(Style.STROKE);
	    	
	    	shape.draw(canvas);
	    	
	    	Paint p = new Paint();
	    	p.setAntiAlias(true);
	    	
	    	// Minute Data
	    	
	    	// create the bitmap
	    	Bitmap bmpNumber = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_4444);
	    	// clear the bitmap
	    	bmpNumber.eraseColor(0x00000000);
	     
	    	// attach a canvas to the bitmap
	    	Canvas tempCanvas = new Canvas(bmpNumber);
	    	
	    	// Minute labels sit 0.42 of the edge from the centre; for edge 600 and i = 0 that is
	    	// 252 px right of centre, on the 3 o'clock line.
	    	int mx = (int) (edge * 0.42 * (Math.cos(2 * Math.PI * (double)i * 30 / 360)));
	    	int my = (int) (edge * 0.42 * (Math.sin(2 * Math.PI * (double)i * 30 / 360)));
	     
	    	tempCanvas.rotate(angleOffsets[i], bw / 2, bh / 2);
	    	// draw the text centered
	    	
	    	if(minutePos == i){
	    		p.setTypeface(Typeface.DEFAULT_BOLD);
	    		p.setColor(0xff000000);	
	    	}else{
	    		p.setTypeface(Typeface.DEFAULT);
	    		p.setColor(0xff0000ff);
	    	}
	    	
	    	// Around the selected minute, the centre number shows the exact minute and small side
	    	// numbers show one less and one more, so 37 reads 36, 37, 38. The lower number appears
	    	// only when the remainder is above 0, so 35 shows just 35 and 36.
	    	if(minuteRemainder > 0 && minutePos == i){
	    		p.setTextAlign(Paint.Align.RIGHT);
		    	p.setTextSize((int)(hh * 0.55));
	        	tempCanvas.drawText(String.valueOf((3 + i ) * 5 % 60 - 1 + minuteRemainder    ), bw/2 - (int)(hh * 0.7), bh/2 + hh/2, p);
	    	}
	    	p.setTextAlign(Paint.Align.CENTER);
	    	p.setTextSize(hh);
	    	tempCanvas.drawText(String.valueOf((3 + i ) * 5 % 60 + (minutePos == i ? minuteRemainder : 0)), bw/2, bh/2 + hh/2, p);
	    	
    		// The upper number is dropped at remainder 4, so minute 39 shows 38 and 39. Unselected
    		// sectors show their base minute with the next minute beside it.
    		if(minuteRemainder < 4 || minutePos != i){
    	    	p.setTextAlign(Paint.Align.LEFT);
    	    	p.setTextSize((int)(hh * 0.55));
    	    	tempCanvas.drawText(String.valueOf((3 + i ) * 5 % 60 + 1 + (minutePos == i ? minuteRemainder : 0)   ), bw/2 + (int)(hh * 0.7), bh/2 + hh/2, p);
    		}
	     
	        canvas.drawBitmap(bmpNumber, edge/2 + mx - bw/2,edge/2 + my - bh/2, p);
	        
	        
	        // Hour Data
	    	// create the bitmap
	    	bmpNumber = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_4444);
	    	// attach a canvas to the bitmap
	    	tempCanvas = new Canvas(bmpNumber);
	    	// clear the bitmap
	    	bmpNumber.eraseColor(0x00000000);
	        
	    	// In 24-hour mode with isPm set, hour labels move inward to 0.2 of the edge at reduced
	    	// size and the 12–23 labels take the 0.28 ring. The active half of the day thus sits
	    	// on the larger ring.
	    	int hx = (int) ((isPm && this.is24Hour ? 0.2 : 0.28) * edge * (Math.cos(2 * Math.PI * (double)i * 30 / 360)));
	    	int hy = (int) ((isPm && this.is24Hour ? 0.2 : 0.28) * edge * (Math.sin(2 * Math.PI * (double)i * 30 / 360)));
	    	
	    	p.setTextSize(isPm && this.is24Hour ? (int)(hh * .6) : hh);
	    	
	    	p.setTextAlign(Paint.Align.CENTER);
	    	if(hourPos == i && !(isPm && is24Hour)){
	    		p.setTypeface(Typeface.DEFAULT_BOLD);
	    		p.setColor(0xff000000);	
	    	}else{
	    		p.setTypeface(Typeface.DEFAULT);
	    		p.setColor(0xff0000ff);
	    	}
	    		
	    	// 24-hour mode labels sectors 0–11, where index 9 reads 0; 12-hour mode shows that 0
	    	// as 12.
	    	if(this.is24Hour)
	    		tempCanvas.drawText(String.valueOf((3 + i ) % 12), bw/2, bh/2 + hh/2, p);
	    	else{
	    		int hour = (3 + i ) % 12;
	    		tempCanvas.drawText(String.valueOf(hour == 0 ? 12 : hour), bw/2, bh/2 + hh/2, p);
	    	}
	     
	        canvas.drawBitmap(bmpNumber, edge/2 + hx - bw/2, edge/2 + hy - bh/2, p);
	        
	        
	        
	        //PM Data
	    	// create the bitmap
	    	bmpNumber = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_4444);
	    	// attach a canvas to the bitmap
	    	tempCanvas = new Canvas(bmpNumber);
	    	// clear the bitmap
	    	bmpNumber.eraseColor(0x00000000);
	        
	    	int pmx = (int) ((isPm && this.is24Hour ? 0.28 : 0.2) * edge * (Math.cos(2 * Math.PI * (double)i * 30.0 / 360.0)));
	    	int pmy = (int) ((isPm && this.is24Hour ? 0.28 : 0.2) * edge * (Math.sin(2 * Math.PI * (double)i * 30.0 / 360.0)));
	    	
	    	p.setTextSize(isPm && is24Hour ? hh : (int)(hh * .6));
	    	
	    	// The selected sector's pm label is bold only when isPm is set, and in 12-hour mode it
	    	// is also enlarged to full size.
	    	if(hourPos == i && isPm ){
	    		p.setTypeface(Typeface.DEFAULT_BOLD);
	    		p.setColor(0xff000000);
	    		if(!is24Hour)
	    			p.setTextSize(hh);
	    	}else{
	    		p.setTypeface(Typeface.DEFAULT);
	    		p.setColor(is24Hour ? 0xff0000ff : Color.parseColor("#00b0ff"));
	    	}
	    	// 24-hour mode writes 12 plus the hour label, so index 9 reads 12 and index 0 reads
	    	// 15; 12-hour mode writes "pm" in every sector.
	    	tempCanvas.drawText(is24Hour ? String.valueOf(12 + ((3 + i ) % 12)) : "pm", bw/2, bh/2 + hh/2, p);
	     
	        canvas.drawBitmap(bmpNumber, edge/2 + pmx - bw/2, pmy + edge/2 - bh/2, p);
	        
	        
	        
	    }
		
		ShapeDrawable shape = new ShapeDrawable(new ArcShape(0, 360));
	    	
		shape.setIntrinsicWidth((int)(edge*0.3));
		shape.setIntrinsicHeight((int)(edge*0.3));
		
		
	    shape.getPaint().setColor(Color.WHITE);
	    
	    shape.getPaint().setStyle(Style.FILL);
	    
		// A white disk over the middle 30 percent of the edge hides the sector tips behind the
		// time text.
		shape.setBounds((int)(0.35 * edge), (int)(0.35 * edge), (int)(0.65 * edge), (int)(0.65 * edge));
		shape.draw(canvas);
	    
		String time = formatTime();
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setColor(Color.parseColor("#00b0ff"));
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setTextSize(hh);
       	canvas.drawText(time, edge * 0.5f, edge * 0.5f + hh/2, paint);
	}
	
	public void setOnTimeChangedListener(OnTimeChangedListener timeChangedListener) {
	    this.timeChangedListener = timeChangedListener;
	}
}
