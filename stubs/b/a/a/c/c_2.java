package b.a.a.c;

/**
 * Stand-in for the wheel types of the outside colour-picker library, which no registry here
 * serves: FLOWER is the only one that MainActivity asks for.
 */
public enum c_2 {
    FLOWER
}
