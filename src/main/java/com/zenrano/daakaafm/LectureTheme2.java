package com.zenrano.daakaafm;

import org.androidannotations.annotations.EActivity;

/*
 * Le même lecteur radio dans la présentation du thème 2 (themeGeneral "2").
 */
@EActivity(R.layout.activity_lecture_theme2)
public class LectureTheme2 extends Lecture {
}
