package de.cketti.shareintentbuilder;

public final class R {
}
