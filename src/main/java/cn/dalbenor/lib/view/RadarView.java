/*
 * Draws a circle filled with a sweep gradient and, while scanning, spins it around the view's
 * centre. start launches a ScanThread that repeatedly posts a task to the UI thread; each task
 * advances the shared angle, builds a new rotation matrix and invalidates the view, so onDraw
 * applies the latest matrix. The loop reads the volatile running flag and current-thread field, so
 * stop or a later start ends an earlier thread. The view is measured as a square of the configured
 * pixel size, which also centres the gradient.
 */
package cn.dalbenor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadarView extends FrameLayout {
	
    public enum RADAR_DIRECTION{CLOCK_WISE,ANTI_CLOCK_WISE};
    public volatile boolean _running = false;
    protected class ScanThread extends Thread {
        private RadarView view;
        ScanThread(RadarView view) {
            this.view = view;
        }
        public void run() {
            // A thread that start has since replaced ends as well.
            while (_running && _scanThread == this) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The angle keeps growing past 360; preRotate treats 361 the same as 1
                        // degree.
                        _currentAngle += 1;// 每次转动角度1度
                        // A fresh matrix each step makes the rotation absolute, not stacked on the
                        // previous step's rotation.
                        _matrix = new Matrix();
                        float angle = 0f;
                        if(direction == RADAR_DIRECTION.CLOCK_WISE){
                            angle = _currentAngle;
                        }else{
                            angle = -_currentAngle;
                        }
                        // Pivots on the centre; for the default 317 px size, integer division
                        // gives 158.
                        _matrix.preRotate(angle, getMeasuredWidth()/2,getMeasuredHeight()/2);
                        view.invalidate();
                    }
                });
                try {
                    Thread.sleep(5);// 每次间隔5ms
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }    
        }
    }

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
    private Paint _paint;
    private Matrix _matrix;
    private AttributeSet _attrs;
    private volatile ScanThread _scanThread;
    private int _currentAngle = 0;
    private RADAR_DIRECTION direction = RADAR_DIRECTION.CLOCK_WISE;
    
    private int _heavyThemeColor = Color.parseColor("#006666");//重色
    private int _lightThemeColor = Color.parseColor("#f8f8f8");
    private int _viewSize_px = 317;
    
    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _attrs = attrs;
        initView(context, attrs);
    }
    
    public void setViewSize(int size_in_dip){
        _viewSize_px = dip_to_px(size_in_dip);
        // Rebuilds the paint so the gradient is centred on the new size.
        initView(getContext(), _attrs);
    }
    
    public void start(){
        Thread t = _scanThread = new ScanThread(this);
        t.setName("radar");
        // Set before the thread starts so its loop does not end at once. A new call to start
        // replaces the running thread, so only one posts its 1-degree steps.
        _running = true;
        t.start();
    }
    
    public void stop(){
        // The thread sees this at its next loop check, so at most one more post may follow.
        _running = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view that has left its window is drawn no more, so its thread ends too.
        stop();
        super.onDetachedFromWindow();
    }
    
    public void setDirection(RADAR_DIRECTION d){
        // Takes effect on the next step, since each posted task reads the direction anew.
        this.direction = d;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always reports a square.
        setMeasuredDimension(_viewSize_px, _viewSize_px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating the canvas before drawing turns the gradient with it.
        canvas.concat(_matrix);
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2,
                getMeasuredWidth()/2, _paint);
        super.onDraw(canvas);
    }

    /**
     * 初始化View
     */
    private void initView(Context context, AttributeSet attrs) {
        this.setBackgroundColor(Color.TRANSPARENT);
        _paint = new Paint();
        
        _paint.setColor(_heavyThemeColor);
        _paint.setAntiAlias(true);
        
        SweepGradient shader = new SweepGradient(_viewSize_px/2, _viewSize_px/2, _lightThemeColor, _heavyThemeColor);
        _paint.setShader(shader);
    }

    /**
     * dip转为PX
     */
    private int dip_to_px(float dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 101 dip at density 1.5 gives 151.5 + 0.5, so 152.
        return (int) (dip * density + 0.5f);
    }
}
