/*
 * Applies the theme-3 colours, fonts and backgrounds to views of the player screen that the caller
 * passes in. The class keeps only a Context, used to load font assets and to create background
 * views. Each configure method works on its own group of views and can be called independently. In
 * bicolor mode the background is two CanvasView layers that read the parent layout's size each
 * time they draw.
 */
package com.zenrano.airshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Theme3Configurator {
    Context ctx;

    public Theme3Configurator(Context ctx){
        this.ctx = ctx;
    }

    /**
     * Chooses the background by displayMode: bicolor adds two drawing views, gradient sets a
     * shader-filled drawable, and any other value paints a flat start colour.
     */
    protected  void configureBackground(ConstraintLayout layout, int colorGradientStart, int colorGradientEnd, String displayMode){
        //Display mode bicolor or gradient
        if(displayMode.equals("bicolor")){
            Path path = new Path();
            path.moveTo(0, 0);
            path.moveTo((float)(layout.getHeight() * 0.59), 0);
            path.moveTo((float)(layout.getHeight() * 0.248), layout.getWidth());
            path.lineTo(0, layout.getWidth());
            path.lineTo(0, 0);
            path.close();

            Paint myPaint = new Paint();
            myPaint.setARGB(255, 153, 29, 29);
            myPaint.setStyle(Paint.Style.FILL);


            Canvas canvas = new Canvas();
            canvas.drawPath(path, myPaint);

            // Two full-size views are added behind the children: top is drawn in the start
            // color, bottom in the end color, split along a slanted line.
            layout.addView(new CanvasView(ctx, colorGradientStart, true, layout), 0);
            layout.addView(new CanvasView(ctx, colorGradientEnd, false, layout), 1);
        } else if(displayMode.equals("gradient")){
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    colorGradientStart, colorGradientStart, colorGradientEnd, colorGradientEnd});
            layout.setBackground(gradientDrawable);

            // The factory is called with the drawable's size, so the gradient spans the full
            // height. Stops 0, 0.15, 0.85 and 1 keep the start colour solid for the top 15 percent
            // and the end colour for the bottom 15 percent; for a height of 1000, rows 0 to 150
            // are the start colour, 150 to 850 blend, and 850 to 1000 are the end colour.
            final ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    LinearGradient lg = new LinearGradient(0, 0, 0, height,
                           new int[] { colorGradientStart, colorGradientStart, colorGradientEnd, colorGradientEnd },
                            new float[] {0 ,0.15f, 0.85f,1 },
                            Shader.TileMode.REPEAT);
                    return lg;
                }
            };

            PaintDrawable p = new PaintDrawable();
            p.setShape(new RectShape());
            p.setShaderFactory(sf);
            layout.setBackground(p);
        } else {
            layout.setBackgroundColor(colorGradientStart);
        }
    }

    /**
     * Colours the title bar background with colorTitle and tints both info buttons and the radio
     * name with colorButtons.
     */
    protected void configureHeader(ConstraintLayout layout, ImageButton btnInfos, ImageButton btnInfosHorizontal, TextView txtRadio, int colorButtons, int colorTitle){
        layout.setBackgroundColor(colorTitle);

        btnInfos.setColorFilter(colorButtons);
        btnInfosHorizontal.setColorFilter(colorButtons);
        txtRadio.setTextColor(colorButtons);
    }

    protected void configureBottom(ImageButton btnContact, ImageButton btnPartage, ImageButton btnBoutique,
                                   ImageView speakerIcon, SeekBar seekBar, int colorIcons, int colorVolumeThumb, Button hdTitle, Button zenraNoLink){
        btnContact.setColorFilter(colorIcons);
        btnPartage.setColorFilter(colorIcons);
        btnBoutique.setColorFilter(colorIcons);

        speakerIcon.setColorFilter(colorIcons);

        // The seek bar's progress drawable must be a LayerDrawable whose R.id.progress layer is a
        // ClipDrawable; otherwise these casts throw ClassCastException.
        LayerDrawable drawable = (LayerDrawable) seekBar.getProgressDrawable();
        ClipDrawable progressDrawable = (ClipDrawable) drawable.findDrawableByLayerId(R.id.progress);
        // LIGHTEN keeps the lighter of the colour and the original in each channel, while the
        // thumb below uses MULTIPLY, which can only darken it.
        progressDrawable.setColorFilter(colorVolumeThumb, PorterDuff.Mode.LIGHTEN);

        seekBar.getThumb().setColorFilter(colorVolumeThumb, PorterDuff.Mode.MULTIPLY);

        // Fonts are loaded from the assets on every call; hdTitle gets the analogue font and
        // zenraNoLink the icon font.
        hdTitle.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/analogue.ttf"));
        zenraNoLink.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/fontawesome-webfont.ttf"));
    }

    /**
     * The button shows a glyph from the Font Awesome font, tinted with color and made visible; the
     * title and artist texts get their own colours.
     */
    protected void configurePlayer(Button btn, String coverType, int color, TextView cTitle, TextView cArtist, int valueTitle, int valueArtist){
        btn.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/fontawesome-webfont.ttf"));
        btn.setTextColor(color);
        btn.setVisibility(View.VISIBLE);

        cTitle.setTextColor(valueTitle);
        cArtist.setTextColor(valueArtist);
    }

    /**
     * Fills one side of a slanted line across the parent layout in a single colour; one instance
     * with top set and one without cover the areas above and below that line.
     */
    public class CanvasView extends View {
        Paint paint;
        Path path;
        int color;
        ConstraintLayout background;
        boolean top;

        /**
         * The parent layout is kept so drawing can use its size rather than this view's own.
         */
        public CanvasView(Context context, int color, boolean top, ConstraintLayout parentLayout) {
            super(context);
            this.color = color;
            this.top = top;
            this.background = parentLayout;
            path = new Path();
            paint = new Paint();
        }

        @Override
        public void onDraw(Canvas canvas) {
            //If top draw one section of layout
            if(top){
                // The dividing line runs from 57 percent of the height on the left edge to 24.8
                // percent on the right edge; for a 600 by 1000 layout it goes from (0, 570) up to
                // (600, 248), and this branch fills the area above it.
                path.moveTo(0, 0);
                path.lineTo(0, (float)(background.getHeight() * 0.57));
                path.lineTo(background.getWidth(), (float)(background.getHeight() * 0.248));
                path.lineTo(background.getWidth(), 0);
                path.lineTo(0, 0);
                path.close();
            }
            else{
                // Mirrors the top shape below the same line: from the bottom-left corner up to the
                // line, along it, then down the right edge to the bottom-right corner.
                path.moveTo(0, background.getHeight());
                path.lineTo(0, (float)(background.getHeight() * 0.57));
                path.lineTo(background.getWidth(), (float)(background.getHeight() * 0.248));
                path.lineTo(background.getWidth(), background.getHeight());
                path.moveTo(0, background.getHeight());
                path.close();
            }

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawPath(path, paint);
        }
    }
}
