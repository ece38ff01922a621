package com.qualavia.music_cube.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view as one face of a cube about the edge it shares with the next face. Directions:
 * 1 up, 2 down, 3 left, 4 right (the way the faces move; going up, the new face comes from below).
 */
public class CubeAnimation extends Animation {
    private final int direction;
    private final boolean enter;
    private final Camera camera = new Camera();
    private float width;
    private float height;

    private CubeAnimation(int direction, boolean enter) {
        this.direction = direction;
        this.enter = enter;
    }

    public static Animation create(int direction, boolean enter, long duration) {
        Animation animation = new CubeAnimation(direction, enter);
        animation.setDuration(duration);
        return animation;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
        this.height = height;
    }

    /**
     * The entering face turns from 90 degrees to 0 about its leading edge, the leaving face from 0
     * to -90 about its trailing edge, and both slide one face along, so their shared edge stays
     * together as on one cube.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Up and left bring the new face from below or the right, down and right from the other side.
        float sign = (this.direction == 1 || this.direction == 3) ? 1f : -1f;
        // How far the face is from the front, in faces: entering 1 to 0, leaving 0 to -1.
        float away = sign * (this.enter ? 1f - interpolatedTime : -interpolatedTime);
        boolean farEdge = this.enter == (sign < 0);
        boolean vertical = this.direction <= 2;
        float pivotX = vertical ? this.width / 2f : (farEdge ? this.width : 0f);
        float pivotY = vertical ? (farEdge ? this.height : 0f) : this.height / 2f;
        Matrix matrix = t.getMatrix();
        this.camera.save();
        // Positive degrees turn the top (rotateX) or the right side (rotateY) away; a face off the
        // front has its far edge turned away.
        if (vertical) {
            this.camera.rotateX(-90f * away);
        } else {
            this.camera.rotateY(90f * away);
        }
        this.camera.getMatrix(matrix);
        this.camera.restore();
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX + (vertical ? 0f : this.width * away),
                pivotY + (vertical ? this.height * away : 0f));
    }
}
