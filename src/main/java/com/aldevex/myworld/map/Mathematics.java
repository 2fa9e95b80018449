/*
 * Computes sine by first wrapping x into [-π, π] in steps of 2π. Each quarter-turn region is then
 * rewritten as a sine or cosine of an angle within π/4 of zero. For example, 7 wraps to about
 * 0.717, which lies within ±π/4 and goes straight to Math.sin.
 */
package com.aldevex.myworld.map;

class Mathematics {

    static double sin(double x) {
        while(x > Math.PI) x -= Math.PI * 2;
        while(x < -Math.PI) x += Math.PI * 2;

        // NaN fails every comparison and reaches the final else, which returns NaN.
        if(x >= -(Math.PI/4) && x <= Math.PI/4)
            return Math.sin(x);
        else if(x > Math.PI/4 && x < 3*(Math.PI/4))
            return Math.cos(x - Math.PI/2);
        else if(x >= 3*(Math.PI/4) && x <= Math.PI)
            return Math.sin(Math.PI - x);
        else if(x < -Math.PI/4 && x > -3*(Math.PI/4))
            return -Math.cos(Math.PI/2 + x);
        else if(x <= -3*(Math.PI/4) && x >= -Math.PI)
            return -Math.sin(Math.PI + x);
        else return Math.sin(x);
    }

}
