package com.alvatec.aces;

import java.util.List;

/**
 * The results screen showing the shooters with no misses ("procs" false) or no misses and no
 * procedurals ("procs" true), shared as cleanShooters.html.
 */
public class ActivityCleanShooters extends ActivityResultsSummary {

	{
		filename = "cleanShooters.html";
	}

	@Override
	void buildReportHtml(List reports) {
		html = MatchMGR.currentMatch.getCleanShootersHtml(getIntent().getBooleanExtra("procs", false));
	}
}
