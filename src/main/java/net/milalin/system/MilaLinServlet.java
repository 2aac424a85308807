/*
 * A servlet whose init reads six init parameters, logs them all, and passes config, pathRoot,
 * servletRoot and httpRoot to initial on the MilaLin singleton. The mode and wapRoot values are
 * only logged.
 */
package net.milalin.system;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class MilaLinServlet extends HttpServlet {

    private static final long serialVersionUID = 3906091148207338802L;

    public MilaLinServlet() {
    	super();
    }

    // 当初始化TekInfoServlet时，初始化系统管理器；
    @Override
    public void init(ServletConfig servletConfig){
        // A ServletException from the superclass init is printed rather than rethrown, so the rest
        // of init still runs.
        try {
            super.init(servletConfig);
        } catch (ServletException se) {
            System.err.println("FATAL ERR:" + se.toString());
        }
        String mode;
        String config;
        String pathRoot;
        String servletRoot;
        String httpRoot;
        String wapRoot;

        // A parameter missing from the servlet configuration comes back null, and that null is
        // logged and passed on as is.
        mode = getInitParameter("mode");
        config = getInitParameter("config");
        pathRoot = getInitParameter("pathRoot");
        servletRoot = getInitParameter("servletRoot");
        httpRoot = getInitParameter("httpRoot");
        wapRoot = getInitParameter("wapRoot");

        System.out.println("SYS:get Config: config=" + config + ";pathRoot=" + pathRoot + ";servletRoot=" + servletRoot + ";httpRoot=" + httpRoot + ";wapRoot=" + wapRoot + ";mode=" + mode);


        System.out.println("SYS: MilaLin Start!");

        MilaLin milalin = MilaLin.getInstance();
        // When there is no MilaLin instance, the system is not initialised and no error is raised.
        if (milalin != null) {
            milalin.initial(config, pathRoot, servletRoot, httpRoot);
        }

    }


}
