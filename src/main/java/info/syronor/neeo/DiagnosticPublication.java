package info.syronor.neeo;

/** Class representing a diagnostic message instead of a real publication */
public class DiagnosticPublication extends SimplePublication
{

	private static final long serialVersionUID = 3523240841660004446L;

	/**
	 * Only genre and title are set; the title carries the diagnostic text.
	 */
	public DiagnosticPublication(String diagnostic)
	{

		setGenre(Publication.Genre.DIAGNOSTIC);
		setTitle(diagnostic);
	}

}
