package h1;

public final class f_2 implements g1.h_2.c_2 {
    @Override
    public g1.h_2 a(g1.h_2.b_2 configuration) {
        // Fields are passed by position, so their order must match the d_2 constructor.
        return new d_2(
                configuration.a, configuration.b,
                configuration.c, configuration.d, configuration.e
        );
    }
}
