package ixlalor.gcfw.script;
import ixlalor.gcfw.ServiceHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScriptH8ScratchTest {
    @Test
    public void t() throws Exception {
        ServiceHarness h = new ServiceHarness("n.gs", "#name N\n#js\nvar r = {};\n");
        h.expand();
        h.eval("r.out = ''; r.err = '';"
                + "execute('echo hi; echo oops 1>&2; exit 3', function (t) { r.out += t; },"
                + " function (t) { r.err += t; }, function (c) { r.code = c; });");
        Thread.sleep(2000);
        Object c = h.eval("r.code"); System.out.println("H8 code=" + c + " " + (c == null ? null : c.getClass()) + " msg=" + ServiceHarness.lastMessage());
    }
}
