package com.dorrenex;

// 브레인 홈 DB 목록의 한 줄 (그림, DB 이름)
public class BrainHomeData {

    private int image;
    private String name;

    public BrainHomeData(int image, String name) {
        this.image = image;
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
