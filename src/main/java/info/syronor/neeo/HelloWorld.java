/*
 * Renders an HTML table that counts search hits per partner organization for two repository
 * collections and ends with their sum. doView runs one SRU search and takes the first facet of the
 * result. It writes one row per facet value, resolving each value to a partner name through the
 * partner registry. Each row's hits are added to a running total, which fills the closing row.
 */
package info.syronor.neeo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import nu.xom.ParsingException;
import nu.xom.xinclude.XIncludeException;

/**
 * Portlet that lists the number of hits per partner organization
 * for the NEEO and RePEc collections, followed by the total.
 */
public class HelloWorld extends GenericPortlet 
{
	
	public void test () throws PortletException, IOException
	{
		doView(null, null);
	}
	
    protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException 
    {
    	// Row layout: the name sits in the 350px left block, closed by the first div_close; the
    	// count follows the empty right block, and the second div_close ends the outer absolute
    	// div.
    	String div_open_1="<div style=\"position:absolute;\"><div style=\"float: left;width: 350px;\">";
    	String div_open_2="<div style=\"float: right; width:50px;\"></div>";
    	String div_close="</div>";
    	
    	response.setContentType("text/html");
    	response.getWriter().println("<table><tr><td><img src=\"http://demo.portal.example/img/logo.gif\"><br />");
    	QueryModel query=new QueryModel();
		query.setQuery("(meta.repository.collection=neeo OR meta.repository.collection=repec)");
		query.setPageSize(10);
		query.setPage(1);
		int totalHits=0;
		// The SRUClient gets an empty collections list; the query string itself selects the two
		// collections.
		List<String> collections=new ArrayList<String> ();
		SRUClient sru = null;
		Publications result=null;
		try{
			sru=new SRUClient(collections);
		}
		catch (ConfigurationException e) {
			throw new PortletException(e);
		}
		try {
			result= sru.search(query, true, null);
			System.out.println("-->"+result.facetCount());
		} catch (ConfigurationException e) {
			throw new PortletException(e);
		} catch (SRUException e) {
			throw new PortletException(e);
		}
		// Only the first facet is read, and each of its values becomes one row.
		Facet facet=result.getFacet(0);
		List<FacetValue> facetValues =facet.getValues();
		for (FacetValue facetValue:facetValues)
		{
			// Stays empty when no partner matches and the id is not repec.org, or when the lookup
			// throws; the row is still written.
			String orgName="";
			try
	        {
				// facet values use '-' where partner ids use '.'
 				String partnerId=facetValue.getValue().replace("-", ".");
	        	Partner partner=Partners.getPartners().getPartner(partnerId);
	        	if (partner!=null)
	        		orgName=partner.getOrganization().getName().getDefault();
	        	else
	        		if (partnerId.equals("repec.org"))
	 	        		orgName="RePeC";
				} catch (ConfigurationException e) {
					e.printStackTrace();
				} catch (ParsingException e) {
					e.printStackTrace();
				} catch (XIncludeException e) {
					e.printStackTrace();
				}
			// Hits are summed even for unnamed rows, so values of 5 and 3 give a Totaal of 8.
			totalHits=totalHits+facetValue.getHits();
			response.getWriter().println(div_open_1+orgName+div_close+div_open_2+facetValue.getHits()+div_close+"<br>");
		}
		response.getWriter().println(div_open_1+"<b>Totaal</b>"+div_close+div_open_2+totalHits+div_close+"<br></td></tr></table>");
	}
}
