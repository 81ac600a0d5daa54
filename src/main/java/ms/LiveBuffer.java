package ms;

import c.f.a.b.a1;
import c.f.a.b.i3.t;
import c.f.a.b.o1;

public class LiveBuffer {
    /**
     * Each call builds a new, unshared instance.
     */
    public static o1 create(){
        t allocator=new t(true, 65536);
        return new a1(allocator, 50000, 50000, 1000, 5000, -1, false, 0, false);
    }
}
