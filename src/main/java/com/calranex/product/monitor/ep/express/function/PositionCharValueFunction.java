/*
 * Returns the single character at a zero-based position in a string. It returns null for a missing
 * argument, a bad position or an out-of-range position.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Function that gets the character at a given position of a given string
 *
 */
public class PositionCharValueFunction implements DollarFunction {

    private static final Logger logger = Logger.getLogger(PositionCharValueFunction.class);

    @Override
    public String evaluate(String[] args) {
        String retVal = null;
        // At least two arguments are needed; extra ones are ignored.
        if (args != null && args.length > 1) {
            try {
                String text = args[0];
                // A non-numeric position, or a null text in the length check below, is caught and
                // logged at debug level, leaving null.
                int pos = Integer.parseInt(args[1]);
                // For example, ("abc", "1") gives "b", while a position of "3" or "-1" gives null.
                if (pos > -1 && pos < text.length()) {
                    char value = text.charAt(pos);
                    retVal = String.valueOf(value);
                }
            } catch (Exception e) {
                logger.debug("Cannot evaluate function, the arguments are " + Arrays.asList(args), e);
            }
        }
        return retVal;
    }

    @Override
    public void setContext(Object... context) {
    }

}
