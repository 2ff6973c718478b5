/*
 * An IOException subtype with no members of its own, catchable apart from other I/O errors.
 */
package com.kd.tenant.license;

import java.io.IOException;

public class CEStreamExhausted
        extends IOException
{
}
