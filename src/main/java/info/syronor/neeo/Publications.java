/*
 * Holds one page of search results: publications in insertion order, the facets that go with them,
 * and the first record's offset. Two static helpers group any publication list into sorted maps,
 * one by genre group and one by year, for display.
 */
package info.syronor.neeo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class Publications {

	private List<Publication> publications = new ArrayList<Publication>();
	/**
	 * Public, and also reachable through the facet methods; both routes see the same list.
	 */
	public List<Facet> facets = new ArrayList<Facet>();

	/**
	 * The offset of the first record, kept as given; nothing in this class reads it.
	 */
	private int firstRecord = 0;

	public static Logger logger = Logger.getLogger(Publications.class);

	public int getFirstRecord() {
		return firstRecord;
	}

	public void setFirstRecord(int first) {
		this.firstRecord = first;
	}

	public int publicationCount() {
		return publications.size();
	}

	public void addPublication(Publication publication) {
		publications.add(publication);
	}

	public Publication getPublication(int index) {
		return publications.get(index);
	}

	/**
	 * Returns the internal list itself, so changes made through it change this container.
	 */
	public List<Publication> getPublicationList() {
		return publications;
	}

	public int facetCount() {
		return facets.size();
	}

	public void addFacet(Facet facet) {
		facets.add(facet);
	}

	public Facet getFacet(int index) {
		return facets.get(index);
	}

	public List<Facet> getFacetList() {
		return facets;
	}

	public static Map<String,List<Publication>> groupByGenreGroup(List<Publication> list) {
		// groups: 1 = article, 2 = book or thesis, 3 = book part, 4 = working paper, 5 = report,
		// 6 = conference paper, 7 = other; the group number string is the map key
		Map<String,List<Publication>> retval = new TreeMap<String,List<Publication>>();
		// The keys are single-digit strings, so the TreeMap keeps the groups ordered from "1" to
		// "7". All seven are created up front so that get never returns null below.
		retval.put("1", new ArrayList<Publication>());
		retval.put("2", new ArrayList<Publication>());
		retval.put("3", new ArrayList<Publication>());
		retval.put("4", new ArrayList<Publication>());
		retval.put("5", new ArrayList<Publication>());
		retval.put("6", new ArrayList<Publication>());
		retval.put("7", new ArrayList<Publication>());
		for(Publication p : list) {			
			String genreGroup = null;
			if(p.getGenre() == Publication.Genre.ARTICLE) {
				genreGroup = "1";
			} else if(p.getGenre() == Publication.Genre.BACHELOR_THESIS || p.getGenre() == Publication.Genre.BOOK || p.getGenre() == Publication.Genre.DOCTORAL_THESIS || p.getGenre() == Publication.Genre.MASTER_THESIS || p.getGenre() == Publication.Genre.STUDENT_THESIS) {
				genreGroup = "2";
			} else if(p.getGenre() == Publication.Genre.BOOK_PART) {
				genreGroup = "3";
			} else if(p.getGenre() == Publication.Genre.WORKING_PAPER) {
				genreGroup = "4";
			} else if(p.getGenre() == Publication.Genre.REPORT) {
				genreGroup = "5";
			} else if(p.getGenre() == Publication.Genre.CONFERENCE_PAPER) {
				genreGroup = "6";
			} else {
				// Annotations, book reviews, preprints, a null genre and every genre not named
				// above fall into group "7".
				genreGroup = "7";
			}
			retval.get(genreGroup).add(p);
		}
		// remove empty groups from result
		Iterator<Map.Entry<String, List<Publication>>> it = retval.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<Publication>> pair = it.next();
			if(pair.getValue().size() == 0) {
				it.remove();
			}						
		}
		return retval;
	}

	/**
	 * Buckets publications by year in ascending order. A publication with no year is filed under
	 * 0, which therefore sorts first. Publications keep their input order within each year.
	 */
	public static Map<Integer,List<Publication>> groupByYear(List<Publication> list) {
		Map<Integer,List<Publication>> retval = new TreeMap<Integer,List<Publication>>();
		for(Publication p : list) {
			Integer year = p.getYear();
			if(year == null) {
				year = new Integer(0);
			}
			if(!retval.containsKey(year)) {
				List<Publication> yearList = new ArrayList<Publication>();
				retval.put(year, yearList);
			}
			List<Publication> yearList = retval.get(year);
			yearList.add(p);
		}		
		return retval;
	}

}
