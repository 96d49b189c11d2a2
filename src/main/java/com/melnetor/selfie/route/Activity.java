package com.melnetor.selfie.route;

public class Activity {
}
