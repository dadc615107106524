package stubs;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ListResourceBundle;
import java.util.Locale;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import info.syronor.neeo.HelloWorld;

/**
 * Stand-in for the portal that hosts the HelloWorld portlet (a host program, not rebuilt here):
 * it plays the portal's part and no more. It initialises the portlet with a configuration that
 * holds its title, and renders it once in VIEW mode, the markup going to a writer. The calls the
 * portlet makes are answered by proxies of the portlet API's own interfaces.
 *
 * Start: java -cp ... stubs.Portal (the markup goes to standard output)
 */
public class Portal {

	public static void main(String[] args) throws Exception {
		PrintWriter out = new PrintWriter(System.out, true);
		render(new HelloWorld(), out);
		out.flush();
	}

	public static void render(GenericPortlet portlet, PrintWriter out) throws Exception {
		portlet.init(proxy(PortletConfig.class, out));
		portlet.render(proxy(RenderRequest.class, out), proxy(RenderResponse.class, out));
	}

	/** Answers the calls of the portlet and of GenericPortlet; any other call gives nothing. */
	private static <T> T proxy(Class<T> type, PrintWriter out) {
		return type.cast(Proxy.newProxyInstance(Portal.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getWriter":
						return out;
					// Mode and window state are always VIEW and NORMAL here, where a portal passes
					// those of the request.
					case "getPortletMode":
						return PortletMode.VIEW;
					case "getWindowState":
						return WindowState.NORMAL;
					case "getLocale":
						return Locale.getDefault();
					case "getPortletName":
						return "HelloWorld";
					case "getResourceBundle":
						return new ListResourceBundle() {
							protected Object[][] getContents() {
								return new Object[][] { { "javax.portlet.title", "Hits per partner" } };
							}
						};
					default:
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
	}
}
