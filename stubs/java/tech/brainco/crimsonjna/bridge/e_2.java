package tech.brainco.crimsonjna.bridge;

import com.sun.jna.Pointer;

/** Stand-in for the vendor SDK's Euler-angle struct: size floats behind each pointer. */
public class e_2 {
    public int size;
    public Pointer yaw, pitch, roll;
}
