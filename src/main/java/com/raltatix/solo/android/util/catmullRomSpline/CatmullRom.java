package com.raltatix.solo.android.util.catmullRomSpline;

import java.util.List;

import timber.log.Timber;

/**
 * The points list must have at least 4 control points.
 * This will return a single point as long as seg is positive and there is at least 4 points
 */
public class CatmullRom {
    private List<Vector3> points;

    public CatmullRom(List<Vector3> points) {
        this.points = points;
    }

    /**
     * Horner form of P1 + 0.5*t*(C + t*(B + t*A)). At t=0 this gives P1, and at t=1 it gives P2,
     * so the segment runs between the middle two points. The seg value must be valid, because
     * getSplineCoefficients returns null otherwise.
     */
    public Vector3 getPosition(int seg, float time){
        SplineCoefficients splineCoefficients  = getSplineCoefficients(seg);
        Vector3 finalPos = splineCoefficients.C .add( splineCoefficients.B.add( splineCoefficients.A.multiply(time) ).multiply(time) ).multiply(0.5f * time);

        return splineCoefficients.P1.add( finalPos );
    }

    public SplineCoefficients getSplineCoefficients(int seg){
        SplineCoefficients splineCoefficients = null;

        // Each segment needs four consecutive points, so seg runs from 0 to size-4. With 6 points,
        // seg 0..2 is valid, which matches getSpanCount() of 3.
        if (seg < 0 || seg > (points.size() - 4)) {
            Timber.e("Invalid segment number received (" + seg + "). Check the number of spline control points.");
        } else {
            //rename the input points based on order
            Vector3 P0 = points.get(seg);
            Vector3 P1 = points.get(seg + 1);
            Vector3 P2 = points.get(seg + 2);
            Vector3 P3 = points.get(seg + 3);

            //calculate the coefficients based on the input points
            Vector3 A = P1.multiply(3).subtract(P0).subtract(P2.multiply(3)).add(P3);
            Vector3 B = P0.multiply(2).subtract(P1.multiply(5)).add(P2.multiply(4)).subtract(P3);
            Vector3 C = P2.subtract(P0);

            splineCoefficients = new SplineCoefficients(P0, P1, P2, P3, A, B, C);
        }

        return splineCoefficients;
    }

    /**
     * Return the number of spans in the spline. Equal to control vertices - 3
     */
    public int getSpanCount() {
        // Fewer than 4 points gives zero or a negative count.
        return( points.size() - 3 );
    }

    private class SplineCoefficients{
        private Vector3 P0, P1, P2, P3, A, B, C;

        public SplineCoefficients(Vector3 P0, Vector3 P1, Vector3 P2, Vector3 P3, Vector3 A, Vector3 B, Vector3 C){
            this.P0 = P0;
            this.C = C;
            this.B = B;
            this.A = A;
            this.P3 = P3;
            this.P1 = P1;
            this.P2 = P2;
        }
    }
}
