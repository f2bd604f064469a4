/**
 * Values are ints with 12 fraction bits, so the real value is raw / 4096. For example 1.0 is 4096
 * and 0.5 is 2048.
 */
public  abstract class FixedMath {
    /**
	 * Fixed point math library
	 */
    /** number of bits after the binary point */
    private static int fracBits=12;
    /** the number 1 represented in fixed point */
    private static int one = 1<<fracBits;
    /** a mask to extract the lower fracBits bits */
    private static int fracMask = one-1;
    /** the number 0 in  fixed point */
    private static int zero = 0;
    /** the number π in fixed point, when fracBits==12 */
    /* the actual value is π * 2^fracBits. */
    private static int piValue=12868;
    /** coefficient table, when fracBits==12 */
    private static int[] coeffs=new int[]{one,11134,30266,82270,223636};
    /** π in fixed point when fracBits==12 */
    private static int piFixed=piValue;
    
    /** return the maximum integer */
    private static int max(int value1, int value2){
        return (value1>=value2)? value1:value2;
    }
    
    /** mutliplies two fixed point numbers */
    private static int mulFixed(int value1, int value2) {
        int result;
        boolean negflag = false;
        
        int frac_bits = fracBits;
        int frac_mask = fracMask;
        
        /* handle common easy cases first */
        if ((value1 & frac_mask) == 0) {
            // A whole-number operand needs only a plain multiply. Example: 2.0 (8192) times 1.5
            // (6144) = 2 * 6144 = 12288, which is 3.0.
            return (value1 >> frac_bits) * (value2);
        } else if ((value2 & frac_mask) == 0) {
            return (value1) * (value2 >> frac_bits);
        }
        /* Make sure the arguments are positive */
        if (((value1 < 0) && (value2 > 0)) ||
                ((value1 > 0) && (value2 < 0))) {
            negflag = true;
        }
        if (value1 < 0) {
            value1 = -value1;
        }
        if (value2 < 0) {
            value2 = -value2;
        }
        
        /* check for high order bits in case we overflow */
        int hi = (max(value1,value2))>>(31-frac_bits);
        // While either operand reaches the top bits, both are halved and one fraction bit is
        // dropped. The final shift by the dropped bits restores the scale, at the cost of
        // precision.
        while(hi>0){
            value1>>= 1;
            value2>>= 1;
            frac_bits--;
            frac_mask >>= 1;
            hi = (max(value1,value2))>>(31-frac_bits);
        }
        /* do the multiply */
        
        result = ((((value1 >> frac_bits) * (value2 >> frac_bits)) << frac_bits) +
                (((value1 & frac_mask) * (value2 & frac_mask)) >> frac_bits) +
                (((value1 & (~frac_mask)) * (value2 & frac_mask)) >> frac_bits) +
                (((value1 & frac_mask) * (value2 & (~frac_mask))) >> frac_bits)) << (fracBits-frac_bits);
        
        // Signs are removed before the multiply and restored after it, so a negative value here
        // can only come from overflow.
        if (result < 0) {  // overflow
            throw new ArithmeticException("Overflow");
        }
        if (negflag) {
            return -result;
        }
        return result;
    }
    
    /** divides two fixed point numbers */
    private static int divFixed(int dividend, int divisor) {
        int result = 0;
        boolean negflag = false;
        // Any exception is printed and swallowed. A zero divisor takes the whole-number path,
        // divides by 0 and returns 0.
        try {
            int frac_bits = fracBits;
            // Example for a whole-number divisor: 3.0 (12288) / 2.0 (8192) = 12288 / 2 = 6144,
            // which is 1.5.
            if (divisor == one) {
                return dividend;
            }
            if ((divisor & (fracMask)) == 0) {
                return dividend / (divisor >> frac_bits);
            }
            
            /* Make sure the arguments are positive */
            if (((dividend < 0) && (divisor > 0)) ||
                    ((dividend > 0) && (divisor < 0))) {
                negflag = true;
            }
            if (dividend < 0) {
                dividend = -dividend;
            }
            if (divisor < 0) {
                divisor = -divisor;
            }
            
            int hi = (max(dividend,divisor))>>(31-frac_bits);
            
            while(hi>0){
                dividend>>= 1;
                divisor>>= 1;
                frac_bits--;
                hi = (max(dividend,divisor))>>(31-frac_bits);
            }
            /* do the divide */
            result = ((dividend << frac_bits)/divisor)<<(fracBits-frac_bits);
        }catch(Exception ex){ex.printStackTrace();}
        
        if (negflag) {
            return -result;
        }
        return result;
    }
    
    /** sqrt of a fixed point number - accurate for integers and bad for decimals */
    private static int sqrtFixed(int value_int) {
        int result = 0;
        int iter_num = 16;
        if (value_int < 0) { // Illegal arg
            throw new ArithmeticException("Bad Input");
        }
        // Zero returns early, so the loop below never divides by a zero guess.
        if (value_int == 0) {
            return zero;
        }
        
        /* Initial guess */
        result = (value_int + one) >> 1;
        // iterate
        for (int i = 0; i < iter_num; i++) {
            // Each Newton step averages the guess with value/guess. Example: 4.0 starts at 2.5,
            // then goes to 2.05, then about 2.0006.
            result = (result + divFixed(value_int,result)) >> 1;
        }
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        return result;
    }
    
    /** the sine function using a polynomial approximation */
    public static int sin(int value_int){
        int c,val,v2;
        // The input is fixed-point radians. Multiplying by 180/π gives fixed-point degrees, which
        // are then wrapped into 0 to 360.
        int angle_int = mulFixed(value_int,divFixed(180<<fracBits,piFixed));
        int i;
        angle_int %= 360<<fracBits;
        if(angle_int<0)
            angle_int+=360<<fracBits;
        val = angle_int;
        // shift to the first quandrant
        if(angle_int>=90<<fracBits && angle_int < 270<<fracBits)
            val = (180<<fracBits)-angle_int;
        else if(angle_int >=270<<fracBits && angle_int < 360<<fracBits)
            val = -((360<<fracBits)-angle_int);
        
        i=val/90;
        
        // odd polynomial evaluated
        // using horner's method
        c=mulFixed(-18,v2=mulFixed(i,i))+326;
        c=mulFixed(c,v2)-2646;
        c=mulFixed(c,v2)+6434;
        return mulFixed(c,i);
    }
    
    /** the cosine function */
    public static int cos(int value_int){
        // map to sin(x) cos(x) = sin(pi/2 - x)
        return sin(piFixed/2-value_int);
    }
    
    /**
     * b starts at 2^62, the highest power of four in a long, and drops by a factor of four per
     * pass, fixing one result bit each time. Example: 10 gives 3, the floor of its root. Negative
     * input returns 0.
     */
    static public long integerSqrt(long val) {
        long g=0, b = 0x4000000000000000l, d = val;
        
        while(b>0) {
            if(d>=g+b){
                d -= g+b;
                g = (g>>1)+b;
            }
            else{
                g = g>>1;
            }
            b = b>>2;
        }
        return g;
    }
    
    /** the arctangent of y/x in degrees, using a polynomial
     approximation of the arcsine.
     */
    public static int atan2(int y, int x){
        int angle,val=0;
        
        // The axis cases return before any division, so x == 0 never reaches divFixed. Positive y
        // on the axis gives 270 and negative y gives 90.
        if(y==0 && x==0) return 0;
        if(x==0){
            if(y>0) return 270;
            return 90;
        }
        // y==0
        if(y==0){
            if(x>0) return 0;
            return 180;
        }
        // arcsin(t) with t = v/sqrt(1+v^2) and v = y/x gives atan(y/x)
        val=divFixed(y,x);
        val=divFixed(val, sqrtFixed(one+mulFixed(val,val)));
        
        // For any v, t = v/sqrt(1+v²) lies between -1 and 1, so this only throws if rounding
        // pushes it past 1.0.
        if((val<0?-val:val)>one) // out of bounds
            throw new ArithmeticException("Bad Input");
        boolean negflag=val<0; if(negflag) val=-val;
        
        // arcsin(t) = pi/2 - sqrt(1-t) * poly(t)
        angle=piFixed/2 - mulFixed(sqrtFixed(one-val),
                mulFixed(mulFixed(mulFixed(mulFixed(35,val)-146,val)+347,val)-877,val)+6434);
        // After this the angle becomes plain integer degrees, not fixed point. Example: π/4 (3217)
        // gives 360*3217/25736 = 45.
        if(negflag) angle=-angle;
        
        // angle is in radians, convert to degrees
        // ie. multiply by 360 then divide by 2pi (25736 in fixed point)
        angle=360*angle/25736;
        // fix the rest of the quadrants
        if(y<0 && x>0){ return -angle;}
        if(y<0 && x<0){ return 180-angle; }
        if(y>0 && x<0){ return 180-angle; }
        if(y>0 && x>0){ return -angle;}
        return angle;
    }
    
}
